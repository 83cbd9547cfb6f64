/*
 * Java peer for a managed payment-result callback handler that extends IPaymentResultCallbackStub.
 * It registers with mono.android.Runtime using an empty method table, so it adds no overrides of
 * its own, and activates its managed object only when constructed as this exact class.
 */
package evrofen;

public class MvxDroidExternalPaymentProcess_BaxiCallbackHandler
	extends crc640e0e5b633e80e398.IPaymentResultCallbackStub
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidExternalPaymentProcess+BaxiCallbackHandler, TaxiTabletUniversal.Plugins.Droid", MvxDroidExternalPaymentProcess_BaxiCallbackHandler.class, __md_methods);
	}


	public MvxDroidExternalPaymentProcess_BaxiCallbackHandler ()
	{
		super ();
		if (getClass () == MvxDroidExternalPaymentProcess_BaxiCallbackHandler.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidExternalPaymentProcess+BaxiCallbackHandler, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Created on the first monodroidAddReference call; its entries stay strongly referenced until
	 * monodroidClearReferences empties the list.
	 */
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
