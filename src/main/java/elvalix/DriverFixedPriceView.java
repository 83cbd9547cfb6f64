/*
 * Makes a managed view type constructible and callable from Android: registration at class load,
 * activation of the managed object in both constructors, and an onCreate with no Java logic of its
 * own.
 */
package elvalix;

public class DriverFixedPriceView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DriverFixedPriceView, TaxiTabletUniversal.Droid.Tablet", DriverFixedPriceView.class, __md_methods);
	}


	public DriverFixedPriceView ()
	{
		super ();
		if (getClass () == DriverFixedPriceView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DriverFixedPriceView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DriverFixedPriceView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DriverFixedPriceView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DriverFixedPriceView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	/**
	 * Overrides onCreate only to reach the native n_onCreate, whose body is the managed handler
	 * named in __md_methods.
	 */
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Keeps the list object and only removes its entries, so later adds reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
