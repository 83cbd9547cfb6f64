/*
 * Start-up activity derived from MvvmCross's MvxStartActivity rather than from BaseActivity_1. It
 * sends six lifecycle callbacks to managed code: create, window attachment, start, resume, pause
 * and destroy. Android calls onCreate, onStart and onResume on the way in, and onPause and
 * onDestroy on the way out.
 */
package talnevio;

public class SplashScreen
	extends mvvmcross.platforms.android.views.MvxStartActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The order of the list does not follow call order, because each entry is matched by its
		// name and signature.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.SplashScreen, TaxiTabletUniversal.Droid.Tablet", SplashScreen.class, __md_methods);
	}


	public SplashScreen ()
	{
		super ();
		// Activation runs here only when the object is exactly a SplashScreen.
		if (getClass () == SplashScreen.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.SplashScreen, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public SplashScreen (int contentLayoutId)
	{
		super (contentLayoutId);
		// The layout id reaches MvxStartActivity through super and the managed constructor through
		// the argument array.
		if (getClass () == SplashScreen.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.SplashScreen, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onAttachedToWindow ()
	{
		// Fires once the activity's window is attached, after the earlier start-up callbacks.
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public void onPause ()
	{
		// Pause is the first exit callback and runs in managed code.
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onStart ()
	{
		// Called between onCreate and onResume.
		n_onStart ();
	}

	private native void n_onStart ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	/**
	 * Runtime-held references, created on demand and emptied on clear.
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
