/*
 * Backs a managed view type with a Java class: at load it registers with the Mono runtime, the
 * constructors bring up the managed instance, and onCreate is passed to managed code through
 * n_onCreate.
 */
package elvalix;

public class ExternalAvailabilityView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.ExternalAvailabilityView, TaxiTabletUniversal.Droid.Tablet", ExternalAvailabilityView.class, __md_methods);
	}


	public ExternalAvailabilityView ()
	{
		super ();
		// Comparing getClass to this class, rather than using instanceof, makes a subclass
		// instance skip this activation.
		if (getClass () == ExternalAvailabilityView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.ExternalAvailabilityView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public ExternalAvailabilityView (int layoutId)
	{
		super (layoutId);
		if (getClass () == ExternalAvailabilityView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.ExternalAvailabilityView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	/**
	 * Starts null and is allocated on first use, so an instance that never receives a reference
	 * holds no list.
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
