/*
 * Application class that, when constructed, registers itself with MonoPackageManager as the
 * context. Unlike the other classes, it neither registers native methods nor calls Activate.
 */
package talnevio;

public class MainApplication
	extends crc6466d8e86b1ec8bfa8.MvxAndroidApplication_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
	}


	public MainApplication ()
	{
		// Android constructs the Application before any activity or service, so the context is set
		// before the other classes load.
		mono.MonoPackageManager.setContext (this);
	}

	/**
	 * Same lazily created reference list as the other peers.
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
