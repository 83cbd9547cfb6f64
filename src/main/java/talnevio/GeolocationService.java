/*
 * Android Service whose lifecycle lives in managed code. Creation, destruction, binding, start
 * requests and stop requests each pass through one native method, and the results of onBind,
 * onStartCommand and stopService go back to the platform as returned. FloatingMeterService extends
 * it, and GeolocationServiceBinder has a constructor that takes an instance of it.
 */
package talnevio;

public class GeolocationService
	extends android.app.Service
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Five entries. The signature "(Landroid/content/Intent;II)I" describes onStartCommand as
		// taking an Intent and two ints and returning an int.
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onBind:(Landroid/content/Intent;)Landroid/os/IBinder;:GetOnBind_Landroid_content_Intent_Handler\n" +
			"n_onStartCommand:(Landroid/content/Intent;II)I:GetOnStartCommand_Landroid_content_Intent_IIHandler\n" +
			"n_stopService:(Landroid/content/Intent;)Z:GetStopService_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.GeolocationService, TaxiTabletUniversal.Droid.Tablet", GeolocationService.class, __md_methods);
	}


	public GeolocationService ()
	{
		super ();
		// Only a direct GeolocationService is activated here. For FloatingMeterService this check
		// fails, and that class's constructor activates instead.
		if (getClass () == GeolocationService.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.GeolocationService, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	@Override
	public android.os.IBinder onBind (android.content.Intent intent)
	{
		// Whatever the managed method returns is handed to the platform, including null, which
		// Android treats as refusing the bind.
		return n_onBind (intent);
	}

	private native android.os.IBinder n_onBind (android.content.Intent intent);


	@Override
	public int onStartCommand (android.content.Intent intent, int flags, int startId)
	{
		// flags and startId are passed through unchanged. The returned int is the restart mode the
		// platform applies, chosen entirely by managed code.
		return n_onStartCommand (intent, flags, startId);
	}

	private native int n_onStartCommand (android.content.Intent intent, int flags, int startId);


	@Override
	public boolean stopService (android.content.Intent intent)
	{
		// Overrides the Context method, so any stopService call made through this service is
		// routed to managed code.
		return n_stopService (intent);
	}

	private native boolean n_stopService (android.content.Intent intent);

	/**
	 * References added by the runtime stay reachable here until monodroidClearReferences is
	 * called.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
