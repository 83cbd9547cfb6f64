/*
 * Activity on BaseActivity_1 that routes low memory, create, resume and destroy to managed code,
 * along with all three setContentView overloads. Because every setContentView form is overridden,
 * any layout set on this activity passes through managed handlers first. onAttachedToWindow and
 * onBackPressed are not overridden and still reach BaseActivity_1's natives.
 */
package talnevio;

public class IvtSoftMeterActivity
	extends talnevio.BaseActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The three n_setContentView entries share a name and differ only in JNI signature, which
		// is how the View, resource-id and View-with-LayoutParams overloads are told apart. The
		// "$" marks LayoutParams as a nested class.
		__md_methods = 
			"n_onLowMemory:()V:GetOnLowMemoryHandler\n" +
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_setContentView:(Landroid/view/View;)V:GetSetContentView_Landroid_view_View_Handler\n" +
			"n_setContentView:(I)V:GetSetContentView_IHandler\n" +
			"n_setContentView:(Landroid/view/View;Landroid/view/ViewGroup$LayoutParams;)V:GetSetContentView_Landroid_view_View_Landroid_view_ViewGroup_LayoutParams_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.IvtSoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", IvtSoftMeterActivity.class, __md_methods);
	}


	public IvtSoftMeterActivity ()
	{
		super ();
		// BaseActivity_1's constructor has already run through super() and skipped activation, so
		// the peer is created exactly once, here.
		if (getClass () == IvtSoftMeterActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.IvtSoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public IvtSoftMeterActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The int constructor passes contentLayoutId both to super and to the managed constructor
		// chosen by "System.Int32, System.Private.CoreLib".
		if (getClass () == IvtSoftMeterActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.IvtSoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onLowMemory ()
	{
		// The system calls this when memory runs low. The response is whatever the managed handler
		// does.
		n_onLowMemory ();
	}

	private native void n_onLowMemory ();


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		// Overrides BaseActivity_1's onCreate with this class's own managed handler.
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void setContentView (android.view.View view)
	{
		// super.setContentView is not called here, so the view is attached only if managed code
		// does so.
		n_setContentView (view);
	}

	private native void n_setContentView (android.view.View view);


	@Override
	public void setContentView (int layoutResId)
	{
		// The resource id is carried through the "(I)V" entry.
		n_setContentView (layoutResId);
	}

	private native void n_setContentView (int layoutResId);


	@Override
	public void setContentView (android.view.View view, android.view.ViewGroup.LayoutParams params)
	{
		// The view and its layout params go to managed code together, unchanged.
		n_setContentView (view, params);
	}

	private native void n_setContentView (android.view.View view, android.view.ViewGroup.LayoutParams params);


	@Override
	public void onResume ()
	{
		// Each return to the foreground is handled by the managed method.
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	/**
	 * References added by the runtime, kept until monodroidClearReferences is called.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
