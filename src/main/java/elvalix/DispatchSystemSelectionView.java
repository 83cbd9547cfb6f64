/*
 * Java peer for a managed view type: loading the class registers it and its onCreate handler with
 * the Mono runtime, constructing it activates the managed object, and onCreate crosses into
 * managed code through n_onCreate.
 */
package elvalix;

public class DispatchSystemSelectionView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DispatchSystemSelectionView, TaxiTabletUniversal.Droid.Tablet", DispatchSystemSelectionView.class, __md_methods);
	}


	public DispatchSystemSelectionView ()
	{
		super ();
		// Activation happens only for an instance whose runtime class is exactly this one; super()
		// has already run, so the base class is set up before the managed peer exists.
		if (getClass () == DispatchSystemSelectionView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchSystemSelectionView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DispatchSystemSelectionView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DispatchSystemSelectionView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchSystemSelectionView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
