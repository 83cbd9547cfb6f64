package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the managed runtime (not here): activation of a peer's managed twin. It keeps the
 * managed type, the managed constructor signature, the peer and the constructor arguments.
 */
public final class TypeManager
{
	public static final class Activation
	{
		public final String typeName;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation (String typeName, String signature, Object instance, Object[] arguments)
		{
			this.typeName = typeName;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList (new ArrayList<> ());

	private TypeManager ()
	{
	}

	public static void Activate (String typeName, String signature, Object instance, Object[] arguments)
	{
		// Only records the call here; the real runtime activates the managed peer instead.
		activations.add (new Activation (typeName, signature, instance, arguments));
	}

	public static List<Activation> activations ()
	{
		synchronized (activations) {
			return new ArrayList<> (activations);
		}
	}
}
