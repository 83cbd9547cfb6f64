/*
 * Hosts a managed view type behind a Java class: static registration ties the class to its managed
 * type and handler, the constructors activate the managed instance, and onCreate defers entirely
 * to managed code.
 */
package elvalix;

public class DriverEnquiryView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DriverEnquiryView, TaxiTabletUniversal.Droid.Tablet", DriverEnquiryView.class, __md_methods);
	}


	public DriverEnquiryView ()
	{
		super ();
		if (getClass () == DriverEnquiryView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DriverEnquiryView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DriverEnquiryView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DriverEnquiryView.class) {
			// layoutId is boxed into the argument array and matched to the managed constructor
			// declared with one System.Int32.
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DriverEnquiryView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	/**
	 * Holds strong Java references on the runtime's behalf; each call appends, even for an object
	 * already in the list.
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
