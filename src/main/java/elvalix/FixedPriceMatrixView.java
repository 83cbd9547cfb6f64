/*
 * Exposes a managed view type through a Java peer: class loading registers it and its onCreate
 * handler with the Mono runtime, the constructors activate the managed object, and onCreate runs
 * in managed code.
 */
package elvalix;

public class FixedPriceMatrixView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.FixedPriceMatrixView, TaxiTabletUniversal.Droid.Tablet", FixedPriceMatrixView.class, __md_methods);
	}


	public FixedPriceMatrixView ()
	{
		super ();
		if (getClass () == FixedPriceMatrixView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.FixedPriceMatrixView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public FixedPriceMatrixView (int layoutId)
	{
		super (layoutId);
		if (getClass () == FixedPriceMatrixView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.FixedPriceMatrixView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	/**
	 * Declared native with no Java body; the registration in the static block supplies its
	 * implementation from managed code.
	 */
	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every reference added through monodroidAddReference and does nothing if none was ever
	 * added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
