/*
 * Connects an Android activity to its managed implementation. The static block registers the
 * single overridden callback, the constructors create the managed peer, and onCreate passes its
 * Bundle straight to native code.
 */
package talnevio;

public class AppCloseActivity
	extends talnevio.BaseActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds a name, a JNI signature and a handler, ended by a newline. Only
		// onCreate is listed, so the other callbacks come from BaseActivity_1.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.AppCloseActivity, TaxiTabletUniversal.Droid.Tablet", AppCloseActivity.class, __md_methods);
	}


	public AppCloseActivity ()
	{
		super ();
		// Only the most derived class activates the peer. For new AppCloseActivity(), the check in
		// BaseActivity_1 fails because getClass() is AppCloseActivity, so Activate runs once,
		// here.
		if (getClass () == AppCloseActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.AppCloseActivity, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public AppCloseActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The string "System.Int32, System.Private.CoreLib" selects the managed constructor that
		// takes the layout id.
		if (getClass () == AppCloseActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.AppCloseActivity, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);

	/**
	 * Created on the first add. It keeps the added objects reachable from this peer until
	 * monodroidClearReferences empties it, and duplicates are kept.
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
