package mono.android.app;

/**
 * Registers the app's application types with the runtime when it loads; MainApplication registers
 * none itself.
 */
public class ApplicationRegistration
{
	public static void registerApplications ()
	{
		// The runtime gets MainApplication's class together with its own __md_methods list.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.MainApplication, TaxiTabletUniversal.Droid.Tablet", talnevio.MainApplication.class, talnevio.MainApplication.__md_methods);
	}
}
