package mono.android;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the managed runtime (not here). It keeps each peer's registration table, parsed
 * from its __md_methods, and answers the peers' n_* natives as their managed overrides would: the
 * call is recorded (managed type, method, arguments), then the platform method that the override
 * replaces is called non-virtually and its result returned (null where that method is abstract).
 * The natives reach it through the bridge in stubs/robolectric.
 */
public final class Runtime
{
	/** One entry of a registration table: "name:descriptor:handler[:invoker]". */
	public static final class Entry
	{
		public final String name;
		public final String descriptor;
		public final String handler;

		Entry (String line)
		{
			String[] parts = line.split (":", 4);
			name = parts [0];
			descriptor = parts [1];
			handler = parts [2];
		}
	}

	public static final class Registration
	{
		public final String managedType;
		public final Class<?> type;
		public final List<Entry> entries;

		Registration (String managedType, Class<?> type, List<Entry> entries)
		{
			this.managedType = managedType;
			this.type = type;
			this.entries = entries;
		}

		Entry find (String name, String descriptor)
		{
			for (Entry e : entries)
				if (e.name.equals (name) && e.descriptor.equals (descriptor))
					return e;
			return null;
		}
	}

	/** A native call that reached the runtime; the managed type is named without its assembly. */
	public static final class Call
	{
		public final String managedType;
		public final String method;
		public final Object instance;
		public final Object[] arguments;

		Call (String managedType, String method, Object instance, Object[] arguments)
		{
			this.managedType = managedType;
			this.method = method;
			this.instance = instance;
			this.arguments = arguments;
		}

		@Override
		public String toString ()
		{
			return managedType + "." + method;
		}
	}

	private static final Map<Class<?>, Registration> registrations = new ConcurrentHashMap<> ();
	private static final List<Call> calls = Collections.synchronizedList (new ArrayList<> ());

	private Runtime ()
	{
	}

	/**
	 * This only keeps the table, whereas the real runtime's register binds the peer's natives to
	 * their managed handlers.
	 */
	public static void register (String managedType, Class<?> type, String methods)
	{
		List<Entry> entries = new ArrayList<> ();
		for (String line : methods.split ("\n"))
			if (!line.isEmpty ())
				entries.add (new Entry (line));
		registrations.put (type, new Registration (managedType, type, Collections.unmodifiableList (entries)));
	}

	/** The registration of this class or, failing that, of its nearest registered superclass. */
	public static Registration registration (Class<?> type)
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass ()) {
			Registration r = registrations.get (c);
			if (r != null)
				return r;
		}
		return null;
	}

	public static List<Call> calls ()
	{
		synchronized (calls) {
			return new ArrayList<> (calls);
		}
	}

	/**
	 * A peer's native method, declared in declaringClass, called on self. It is bound from the
	 * declaring class's own table, and dispatched by the instance's class.
	 */
	public static Object invokeNative (Class<?> declaringClass, String nativeName, MethodType type, Object self, Object[] args) throws Throwable
	{
		Registration own = registrations.get (declaringClass);
		if (own == null || own.find (nativeName, type.toMethodDescriptorString ()) == null)
			throw new UnsatisfiedLinkError (declaringClass.getName () + "." + nativeName + type.toMethodDescriptorString () + " is not registered");
		Registration target = registration (self.getClass ());
		String method = nativeName.substring (2);
		calls.add (new Call (target.managedType.split (",") [0].trim (), method, self, args.clone ()));
		return callPlatform (declaringClass, method, type, self, args);
	}

	/** What a managed override does for base.Method(...): the platform method, non-virtually. */
	private static Object callPlatform (Class<?> declaringClass, String name, MethodType type, Object self, Object[] args) throws Throwable
	{
		Class<?> platform = declaringClass.getSuperclass ();
		while (IGCUserPeer.class.isAssignableFrom (platform))
			platform = platform.getSuperclass ();
		Method m = null;
		for (Class<?> c = platform; c != null && m == null; c = c.getSuperclass ()) {
			try {
				m = c.getDeclaredMethod (name, type.parameterArray ());
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		if (m == null || Modifier.isAbstract (m.getModifiers ()))
			return null;
		return MethodHandles.privateLookupIn (platform, MethodHandles.lookup ())
			.findSpecial (platform, name, type, platform)
			.bindTo (self)
			.invokeWithArguments (args);
	}
}
