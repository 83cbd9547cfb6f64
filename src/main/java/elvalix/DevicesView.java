/*
 * Links a managed view type to a Java peer class: registration at class load, managed activation
 * in the constructors, and an onCreate that only forwards to native code.
 */
package elvalix;

public class DevicesView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DevicesView, TaxiTabletUniversal.Droid.Tablet", DevicesView.class, __md_methods);
	}


	public DevicesView ()
	{
		super ();
		// The exact-class test means that for a subclass instance this constructor skips
		// activation and leaves it to the subclass.
		if (getClass () == DevicesView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DevicesView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DevicesView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DevicesView.class) {
			// The second argument lists managed parameter types; "System.Int32,
			// System.Private.CoreLib" picks the managed constructor that takes one int, which
			// receives layoutId.
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DevicesView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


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

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
