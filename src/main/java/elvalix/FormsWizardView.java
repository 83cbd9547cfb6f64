/*
 * Exposes a managed view type to Android with four lifecycle callbacks, onCreate, onDestroy,
 * onResume and onPause, each of which only calls its native counterpart so the work happens in
 * managed code. Loading the class registers those four handlers with the Mono runtime, and
 * constructing an instance activates the managed object that receives them.
 */
package elvalix;

public class FormsWizardView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
	static {
		// Binds all four listed handlers at once; when Android later calls each callback is
		// decided by the platform, not by this class.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.FormsWizardView, TaxiTabletUniversal.Droid.Tablet", FormsWizardView.class, __md_methods);
	}


	public FormsWizardView ()
	{
		super ();
		if (getClass () == FormsWizardView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.FormsWizardView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public FormsWizardView (int layoutId)
	{
		super (layoutId);
		if (getClass () == FormsWizardView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.FormsWizardView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	/**
	 * Like the other three overrides, this calls no super method in Java and only forwards to its
	 * native method.
	 */
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();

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
