/*
 * Subclass of GeolocationService that replaces creation, destruction and stop handling with its
 * own managed handlers, and adds a reaction to the task being removed. It does not override onBind
 * or onStartCommand, so those inherited methods reach GeolocationService's natives.
 */
package talnevio;

public class FloatingMeterService
	extends talnevio.GeolocationService
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onTaskRemoved:(Landroid/content/Intent;)V:GetOnTaskRemoved_Landroid_content_Intent_Handler\n" +
			"n_stopService:(Landroid/content/Intent;)Z:GetStopService_Landroid_content_Intent_Handler\n" +
			"";
		// Registered under its own managed type name, separate from the parent's registration, so
		// its four natives bind to this type's handlers.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.FloatingMeterService, TaxiTabletUniversal.Droid.Tablet", FloatingMeterService.class, __md_methods);
	}


	public FloatingMeterService ()
	{
		super ();
		// The GeolocationService constructor ran first through super() and skipped activation,
		// because getClass() is FloatingMeterService. Activation therefore happens once, here.
		if (getClass () == FloatingMeterService.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.FloatingMeterService, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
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
	public void onTaskRemoved (android.content.Intent intent)
	{
		// The platform calls this when a task from this app is removed while the service is
		// running. The platform's Intent is passed through as is.
		n_onTaskRemoved (intent);
	}

	private native void n_onTaskRemoved (android.content.Intent intent);


	@Override
	public boolean stopService (android.content.Intent intent)
	{
		// The managed method's boolean is returned to the caller without change.
		return n_stopService (intent);
	}

	private native boolean n_stopService (android.content.Intent intent);

	/**
	 * Lazily created list of references kept by the runtime. Clearing it leaves an empty list
	 * rather than null.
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
