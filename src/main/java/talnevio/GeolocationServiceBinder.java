/*
 * Binder whose behaviour is all in its managed peer. The empty method list means no Java callback
 * is overridden, and the second constructor pairs it with a GeolocationService.
 */
package talnevio;

public class GeolocationServiceBinder
	extends android.os.Binder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// With an empty list, registration still maps the managed type name to this class but
		// binds no native methods.
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.GeolocationServiceBinder, TaxiTabletUniversal.Droid.Tablet", GeolocationServiceBinder.class, __md_methods);
	}


	public GeolocationServiceBinder ()
	{
		super ();
		// For a subclass, this check fails and activation is left to that subclass.
		if (getClass () == GeolocationServiceBinder.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.GeolocationServiceBinder, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public GeolocationServiceBinder (talnevio.GeolocationService service)
	{
		super ();
		// The service is not passed to the Binder super constructor. It reaches managed code only
		// through the Activate argument array, matched by the type name in the second string.
		if (getClass () == GeolocationServiceBinder.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.GeolocationServiceBinder, TaxiTabletUniversal.Droid.Tablet", "TaxiTabletUniversal.Droid.GeolocationService, TaxiTabletUniversal.Droid.Tablet", this, new java.lang.Object[] { service });
	}

	/**
	 * Created on the first monodroidAddReference call and emptied by monodroidClearReferences.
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
