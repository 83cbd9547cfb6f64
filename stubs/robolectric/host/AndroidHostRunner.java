package host;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host, as Android starts an app: the manifest's content providers
 * (the runtime's provider among them) are installed before the application's onCreate.
 */
public class AndroidHostRunner extends RobolectricTestRunner
{
	public AndroidHostRunner (Class<?> testClass) throws InitializationError
	{
		super (testClass);
	}

	@Override
	protected void beforeTest (Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable
	{
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment ();
		environment.getClass ().getMethod ("setInstallContentProviders", boolean.class).invoke (environment, true);
		super.beforeTest (sandbox, method, bootstrappedMethod);
	}
}
