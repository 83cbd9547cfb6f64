/*
 * Bridges Android's Bluetooth LE advertising callbacks to a managed .NET peer. The static block
 * registers this class and its native method table with mono.android.Runtime, either constructor
 * activates the managed object, and onStartFailure and onStartSuccess pass their arguments
 * straight to native counterparts.
 */
package evrofen;

public class MvxDroidBeacon_NotyficationIBeacon
	extends android.bluetooth.le.AdvertiseCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry holds the Java method name, its JNI signature and the managed handler-getter
		// name, ended by a newline; the trailing empty string closes the table.
		__md_methods = 
			"n_onStartFailure:(I)V:GetOnStartFailure_IHandler\n" +
			"n_onStartSuccess:(Landroid/bluetooth/le/AdvertiseSettings;)V:GetOnStartSuccess_Landroid_bluetooth_le_AdvertiseSettings_Handler\n" +
			"";
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidBeacon+NotyficationIBeacon, TaxiTabletUniversal.Plugins.Droid", MvxDroidBeacon_NotyficationIBeacon.class, __md_methods);
	}


	public MvxDroidBeacon_NotyficationIBeacon ()
	{
		super ();
		// Activation runs only for an instance of exactly this class, so a subclass instance skips
		// it here.
		if (getClass () == MvxDroidBeacon_NotyficationIBeacon.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidBeacon+NotyficationIBeacon, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}

	/** @java.interface-constructor-parameters AltBeaconOrg.BoundBeacon.BeaconTransmitter */
	public MvxDroidBeacon_NotyficationIBeacon (org.altbeacon.beacon.BeaconTransmitter p0)
	{
		super ();
		// The BeaconTransmitter is handed to the managed constructor whose parameter type is named
		// in the second string, in the same position as in the object array.
		if (getClass () == MvxDroidBeacon_NotyficationIBeacon.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidBeacon+NotyficationIBeacon, TaxiTabletUniversal.Plugins.Droid", "AltBeaconOrg.BoundBeacon.BeaconTransmitter, AltBeacon.Droid", this, new java.lang.Object[] { p0 });
	}


	public void onStartFailure (int p0)
	{
		n_onStartFailure (p0);
	}

	private native void n_onStartFailure (int p0);


	public void onStartSuccess (android.bluetooth.le.AdvertiseSettings p0)
	{
		n_onStartSuccess (p0);
	}

	private native void n_onStartSuccess (android.bluetooth.le.AdvertiseSettings p0);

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
