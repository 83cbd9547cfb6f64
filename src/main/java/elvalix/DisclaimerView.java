/*
 * Gives a managed view type a Java face: the class registers with the Mono runtime when loaded,
 * the constructors create the backing managed object, and onCreate is relayed to managed code.
 */
package elvalix;

public class DisclaimerView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DisclaimerView, TaxiTabletUniversal.Droid.Tablet", DisclaimerView.class, __md_methods);
	}


	public DisclaimerView ()
	{
		super ();
		if (getClass () == DisclaimerView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DisclaimerView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DisclaimerView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DisclaimerView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DisclaimerView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// The Java side does no work here; the managed handler bound at registration receives
		// savedInstanceState exactly as passed.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	/**
	 * Created on the first add and only emptied afterwards; the runtime uses these entries to keep
	 * Java objects reachable while managed code still needs them.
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
