/*
 * BroadcastReceiver peer whose onReceive hands each delivered Context and Intent to the managed
 * receiver. It can be created without arguments or with a MvxDroidVoipClient, which is then passed
 * to the managed constructor.
 */
package evrofen;

public class MvxDroidVoipClient_PortMessageReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient+PortMessageReceiver, TaxiTabletUniversal.Plugins.Droid", MvxDroidVoipClient_PortMessageReceiver.class, __md_methods);
	}


	public MvxDroidVoipClient_PortMessageReceiver ()
	{
		super ();
		// Activation with an empty signature string and no arguments applies only to an instance
		// of exactly this class.
		if (getClass () == MvxDroidVoipClient_PortMessageReceiver.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient+PortMessageReceiver, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	/** @java.interface-constructor-parameters TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient */
	public MvxDroidVoipClient_PortMessageReceiver (MvxDroidVoipClient p0)
	{
		super ();
		if (getClass () == MvxDroidVoipClient_PortMessageReceiver.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient+PortMessageReceiver, TaxiTabletUniversal.Plugins.Droid", "TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient, TaxiTabletUniversal.Plugins.Droid", this, new java.lang.Object[] { p0 });
	}


	/**
	 * Android calls onReceive on the main thread, so the native handler blocks that thread until
	 * it returns.
	 */
	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	private java.util.ArrayList refList;
	/**
	 * Created on first use; added objects stay strongly referenced until monodroidClearReferences
	 * empties the list.
	 */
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
