/*
 * Dialog click listener peer that forwards DialogInterface.OnClickListener.onClick to its managed
 * object. Its method table entry also names the managed invoker for that interface, and the second
 * constructor passes a PosClient to the managed constructor.
 */
package evrofen;

public class MvxDroidSquarePOS_PointOfSaleActions
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.content.DialogInterface.OnClickListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:(Landroid/content/DialogInterface;I)V:GetOnClick_Landroid_content_DialogInterface_IHandler:Android.Content.IDialogInterfaceOnClickListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidSquarePOS+PointOfSaleActions, TaxiTabletUniversal.Plugins.Droid", MvxDroidSquarePOS_PointOfSaleActions.class, __md_methods);
	}


	public MvxDroidSquarePOS_PointOfSaleActions ()
	{
		super ();
		if (getClass () == MvxDroidSquarePOS_PointOfSaleActions.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidSquarePOS+PointOfSaleActions, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	/** @java.interface-constructor-parameters Com.Squareup.Sdk.Pos.IPosClient */
	public MvxDroidSquarePOS_PointOfSaleActions (com.squareup.sdk.pos.PosClient p0)
	{
		super ();
		// The second string names the managed parameter type matched to p0, so the object array
		// keeps the same order and length as that list: one type, one argument.
		if (getClass () == MvxDroidSquarePOS_PointOfSaleActions.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidSquarePOS+PointOfSaleActions, TaxiTabletUniversal.Plugins.Droid", "Com.Squareup.Sdk.Pos.IPosClient, SquarePointOfSale.Droid", this, new java.lang.Object[] { p0 });
	}


	/**
	 * p1 is the int the dialog reports for the clicked button or item; both values reach n_onClick
	 * unchanged.
	 */
	public void onClick (android.content.DialogInterface p0, int p1)
	{
		n_onClick (p0, p1);
	}

	private native void n_onClick (android.content.DialogInterface p0, int p1);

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
