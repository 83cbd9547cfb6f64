package host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;
import org.robolectric.pluginapi.MethodHandleDecorator;

/**
 * Part of the host: hands the natives of the terminal link service (instrumented by Robolectric,
 * which turns natives into plain methods) to the stand-ins of its native libraries in stubs/java:
 * a public static method of the same name, whose first parameter is the instance. Found by
 * Robolectric through META-INF/services.
 */
public final class NativeLibraries implements MethodHandleDecorator
{
	private static final Map<String, List<String>> LIBRARIES = Map.of (
		"com.alnolix.pclservice.PclService", List.of ("libpcl.PclStack", "libntpt3.Ntpt3"),
		"com.alnolix.pclservice.SendConnectIpTerminals", List.of ("libpcl.PclStack"),
		"com.alnolix.pclservice.PCLFileSharing", List.of ("libntpt3.Ntpt3"));

	@Override
	public MethodHandle decorate (Class<?> definingClass, String name, MethodType type, boolean isStatic, MethodHandle handle)
	{
		List<String> libraries = LIBRARIES.get (definingClass.getName ());
		if (isStatic || libraries == null)
			return handle;
		for (String library : libraries) {
			try {
				Class<?> standIn = Class.forName (library, true, definingClass.getClassLoader ());
				return MethodHandles.publicLookup ()
					.findStatic (standIn, name, type.changeParameterType (0, Object.class))
					.asType (type);
			} catch (ReflectiveOperationException e) {
				// not in this library
			}
		}
		return handle;
	}
}
