/*
 * Activity on BaseActivity_1 with the same seven overrides as IvtSoftMeterActivity, in the same
 * order. It registers under its own managed type name, so each override binds to this class's
 * handlers rather than that class's. Window attachment and back presses are inherited and go to
 * BaseActivity_1's natives.
 */
package talnevio;

public class SoftMeterActivity
	extends talnevio.BaseActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both setContentView overloads that take a View and the one that takes an int share the
		// name n_setContentView. The JNI signature in each entry picks which managed handler the
		// call reaches.
		__md_methods = 
			"n_onLowMemory:()V:GetOnLowMemoryHandler\n" +
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_setContentView:(Landroid/view/View;)V:GetSetContentView_Landroid_view_View_Handler\n" +
			"n_setContentView:(I)V:GetSetContentView_IHandler\n" +
			"n_setContentView:(Landroid/view/View;Landroid/view/ViewGroup$LayoutParams;)V:GetSetContentView_Landroid_view_View_Landroid_view_ViewGroup_LayoutParams_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.SoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", SoftMeterActivity.class, __md_methods);
	}


	public SoftMeterActivity ()
	{
		super ();
		// The check in super() failed for this class, so only this branch calls Activate. A
		// subclass of SoftMeterActivity would skip this branch too.
		if (getClass () == SoftMeterActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.SoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public SoftMeterActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The contentLayoutId reaches both the Java superclass and the managed int constructor.
		if (getClass () == SoftMeterActivity.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.SoftMeterActivity, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onLowMemory ()
	{
		// Low-memory handling is wholly managed, and no Java fallback is called.
		n_onLowMemory ();
	}

	private native void n_onLowMemory ();


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		// Replaces the inherited onCreate, so creation runs this class's managed handler.
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void setContentView (android.view.View view)
	{
		// Nothing here calls super, so attaching the view depends on the managed handler.
		n_setContentView (view);
	}

	private native void n_setContentView (android.view.View view);


	@Override
	public void setContentView (int layoutResId)
	{
		// layoutResId is a plain int resource id, matched by the "(I)V" entry.
		n_setContentView (layoutResId);
	}

	private native void n_setContentView (int layoutResId);


	@Override
	public void setContentView (android.view.View view, android.view.ViewGroup.LayoutParams params)
	{
		// Both arguments go to managed code in the order given.
		n_setContentView (view, params);
	}

	private native void n_setContentView (android.view.View view, android.view.ViewGroup.LayoutParams params);


	@Override
	public void onResume ()
	{
		// Runs whenever the activity comes back to the foreground.
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onDestroy ()
	{
		// Destruction is handled by the managed method.
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	/**
	 * Lazily created list that keeps runtime-added objects reachable.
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
