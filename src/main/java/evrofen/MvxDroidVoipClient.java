/*
 * Java peer of a managed type, registered with the mono runtime when the class loads, with no
 * overridden methods; constructing this exact class activates its managed counterpart, and refList
 * keeps referenced objects reachable.
 */
package evrofen;

public class MvxDroidVoipClient
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient, TaxiTabletUniversal.Plugins.Droid", MvxDroidVoipClient.class, __md_methods);
	}


	public MvxDroidVoipClient ()
	{
		super ();
		// An instance of a subclass skips activation here.
		if (getClass () == MvxDroidVoipClient.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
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
