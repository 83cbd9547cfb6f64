package mono;

import android.app.Application;
import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the managed runtime's loader (not here). At start it loads the assembly list of
 * MonoPackageManager_Resources as the runtime reads it (every entry, in order) and has the app
 * register its application types.
 */
public class MonoPackageManager
{
	static final Object lock = new Object ();
	static boolean initialized;
	static List<String> assemblies = Collections.emptyList ();

	public static Context Context;

	public static void LoadApplication (Context context)
	{
		synchronized (lock) {
			if (context instanceof Application)
				Context = context;
			if (!initialized) {
				assemblies = Collections.unmodifiableList (new ArrayList<> (Arrays.asList (MonoPackageManager_Resources.Assemblies)));
				mono.android.app.ApplicationRegistration.registerApplications ();
				initialized = true;
			}
		}
	}

	public static void setContext (Context context)
	{
		Context = context;
	}

	public static List<String> getAssemblies ()
	{
		return assemblies;
	}
}
