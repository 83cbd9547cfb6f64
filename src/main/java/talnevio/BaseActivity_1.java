/*
 * Base activity that passes creation, window attachment and back presses to managed code.
 * AppCloseActivity, IvtSoftMeterActivity and SoftMeterActivity extend it, so those callbacks reach
 * these natives unless a subclass registers its own. Subclass constructors call super() first, so
 * this class's constructors always run before the subclass activates the peer.
 */
package talnevio;

public abstract class BaseActivity_1
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		// Registration uses the generic managed type name. This binds the three native methods
		// listed above to their managed handlers.
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.BaseActivity`1, TaxiTabletUniversal.Droid.Tablet", BaseActivity_1.class, __md_methods);
	}


	public BaseActivity_1 ()
	{
		super ();
		// When a subclass is built, getClass() returns the subclass, so this branch is skipped and
		// the subclass constructor activates the peer.
		if (getClass () == BaseActivity_1.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.BaseActivity`1, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public BaseActivity_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == BaseActivity_1.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.BaseActivity`1, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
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
		// This callback takes no arguments and returns nothing, so the managed method alone
		// decides what happens.
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public void onBackPressed ()
	{
		// Back handling lives in the managed method. Nothing in this Java method calls
		// super.onBackPressed.
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();

	/**
	 * Holds the references added through monodroidAddReference. It is created lazily and only
	 * emptied by monodroidClearReferences, never set back to null.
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
