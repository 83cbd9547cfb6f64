/*
 * Binds a managed view type to this Java class while forwarding no methods, since its registered
 * method table is empty; construction and reference bookkeeping are its whole job.
 */
package elvalix;

public class DispatchRingOfferView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DispatchRingOfferView, TaxiTabletUniversal.Droid.Tablet", DispatchRingOfferView.class, __md_methods);
	}


	public DispatchRingOfferView ()
	{
		super ();
		if (getClass () == DispatchRingOfferView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchRingOfferView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DispatchRingOfferView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DispatchRingOfferView.class) {
			// layoutId goes first to the base constructor and then to the managed constructor
			// declared with one int.
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DispatchRingOfferView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}

	/**
	 * Lazily created on the first monodroidAddReference; duplicates are kept because ArrayList
	 * allows them, and clearing empties it without dropping the list.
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
