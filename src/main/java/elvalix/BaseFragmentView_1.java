/*
 * Java peer of a managed fragment view base. The static block registers the managed type with
 * mono.android.Runtime under an empty method table. Each constructor asks mono.android.TypeManager
 * to build the managed instance only when the object is exactly this class, so each subclass
 * activates its own peer. refList holds the objects passed to monodroidAddReference until
 * monodroidClearReferences is called.
 */
package elvalix;

/**
 * Abstract base shared by the fragment views; its own table is empty, the views list their
 * callbacks themselves.
 */
public abstract class BaseFragmentView_1
	extends crc6466d8e86b1ec8bfa8.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Droid.Views.BaseFragmentView`1, TaxiTabletUniversal.Droid.Tablet", BaseFragmentView_1.class, __md_methods);
	}


	public BaseFragmentView_1 ()
	{
		super ();
		if (getClass () == BaseFragmentView_1.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.BaseFragmentView`1, TaxiTabletUniversal.Droid.Tablet", "", this, new java.lang.Object[] {  });
	}


	public BaseFragmentView_1 (int layoutId)
	{
		super (layoutId);
		// The second string names the managed parameter type that matches layoutId.
		if (getClass () == BaseFragmentView_1.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Droid.Views.BaseFragmentView`1, TaxiTabletUniversal.Droid.Tablet", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
	}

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
