/*
 * Java peer for a managed network manager that only registers with mono.android.Runtime, using an
 * empty method table, and activates its managed object on construction; it overrides nothing.
 */
package evrofen;

public class MvxDroidNetworkManager
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidNetworkManager, TaxiTabletUniversal.Plugins.Droid", MvxDroidNetworkManager.class, __md_methods);
	}


	public MvxDroidNetworkManager ()
	{
		super ();
		// Only an instance of exactly this class is activated here; a subclass instance skips the
		// call.
		if (getClass () == MvxDroidNetworkManager.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidNetworkManager, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
