package mono.android;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import org.robolectric.pluginapi.MethodHandleDecorator;

/**
 * Part of the managed-runtime stand-in: hands every n_* native of a peer (a class implementing
 * mono.android.IGCUserPeer, instrumented by Robolectric) to mono.android.Runtime.invokeNative in
 * the same sandbox. Found by Robolectric through META-INF/services.
 */
public final class RuntimeBridge implements MethodHandleDecorator
{
	@Override
	public MethodHandle decorate (Class<?> definingClass, String name, MethodType type, boolean isStatic, MethodHandle handle)
	{
		if (isStatic || !name.startsWith ("n_") || !isPeer (definingClass))
			return handle;
		MethodType own = type.dropParameterTypes (0, 1);
		try {
			// instrumentation turns the natives into plain private methods
			if (!Modifier.isPrivate (definingClass.getDeclaredMethod (name, own.parameterArray ()).getModifiers ()))
				return handle;
			Class<?> runtime = Class.forName ("mono.android.Runtime", true, definingClass.getClassLoader ());
			MethodHandle invoke = MethodHandles.publicLookup ().findStatic (runtime, "invokeNative",
				MethodType.methodType (Object.class, Class.class, String.class, MethodType.class, Object.class, Object[].class));
			return MethodHandles.insertArguments (invoke, 0, definingClass, name, own)
				.asCollector (Object[].class, own.parameterCount ())
				.asType (type);
		} catch (ReflectiveOperationException e) {
			return handle;
		}
	}

	private static boolean isPeer (Class<?> type)
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass ())
			for (Class<?> i : c.getInterfaces ())
				if (i.getName ().equals ("mono.android.IGCUserPeer"))
					return true;
		return false;
	}
}
