/*
 * Connects a managed view type to a Java peer class that Android can instantiate: the static block
 * registers it and its onCreate handler, the constructors create the managed counterpart, and
 * onCreate is handed to managed code.
 */
package elvalix;

public class EndOfShiftReconciliationView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		// If this registration throws when the class loads, the class fails to initialize and
		// every later use of it fails as well.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.EndOfShiftReconciliationView, TaxiTabletUniversal.Droid.Tablet", EndOfShiftReconciliationView.class, __md_methods);
	}


	public EndOfShiftReconciliationView ()
	{
		super ();
		if (getClass () == EndOfShiftReconciliationView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.EndOfShiftReconciliationView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public EndOfShiftReconciliationView (int layoutId)
	{
		// super(layoutId) runs before activation, so the base is fully constructed with the layout
		// id before the managed constructor receives it.
		super (layoutId);
		if (getClass () == EndOfShiftReconciliationView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.EndOfShiftReconciliationView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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
