/*
 * Puts a managed view type behind a Java class so Android can create and call it. The static block
 * registers the class with the Mono runtime, each constructor activates the managed object behind
 * this instance, and onCreate hands control to managed code through a native method.
 */
package elvalix;

public class DeviceVerificationView
	extends elvalix.BaseFragmentView_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		// Runs once when the class loads and binds each entry of __md_methods, given as name, JNI
		// signature and handler, so n_onCreate can only be reached after this completes.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.DeviceVerificationView, TaxiTabletUniversal.Droid.Tablet", DeviceVerificationView.class, __md_methods);
	}


	public DeviceVerificationView ()
	{
		super ();
		if (getClass () == DeviceVerificationView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DeviceVerificationView, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
		}
	}

	public DeviceVerificationView (int layoutId)
	{
		super (layoutId);
		if (getClass () == DeviceVerificationView.class) {
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.DeviceVerificationView, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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
