/*
 * Java peer for a managed hardware-and-feature monitor: it registers with mono.android.Runtime
 * using an empty method table, exposes no callbacks, and activates its managed object in its only
 * constructor.
 */
package evrofen;

public class MvxDroidHardwareAndFeatureMonitor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidHardwareAndFeatureMonitor, TaxiTabletUniversal.Plugins.Droid", MvxDroidHardwareAndFeatureMonitor.class, __md_methods);
	}


	public MvxDroidHardwareAndFeatureMonitor ()
	{
		super ();
		if (getClass () == MvxDroidHardwareAndFeatureMonitor.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidHardwareAndFeatureMonitor, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; before any add the list is still null, so the call
	 * does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
