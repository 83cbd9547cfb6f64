/*
 * Registers a managed view type as a Java peer with an empty method table, so no Java method here
 * forwards into managed code; the class only constructs its managed counterpart and keeps
 * references for the runtime.
 */
package elvalix;

public class DispatchRingLostView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DispatchRingLostView, TaxiTabletUniversal.Droid.Tablet", DispatchRingLostView.class, __md_methods);
	}


	public DispatchRingLostView ()
	{
		super ();
		if (getClass () == DispatchRingLostView.class) {
			// An empty parameter-type string matches the managed parameterless constructor; the
			// call is skipped when a subclass is being built.
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchRingLostView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DispatchRingLostView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DispatchRingLostView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchRingLostView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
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
