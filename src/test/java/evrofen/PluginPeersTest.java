/*
 * Creates generated peer classes and checks what they record in TypeManager.activations and
 * Runtime.calls. Constructors record their activation, with the managed type and the arguments.
 * Callbacks record a call named by the managed type and the Java method. Every check reads the
 * last entry right after the action, so it relies on that action adding the newest record.
 */
package evrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import host.AndroidHostRunner;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The plugin peers activate their managed twins and hand their callbacks to the runtime. */
@RunWith(AndroidHostRunner.class)
public class PluginPeersTest
{
	private static TypeManager.Activation lastActivation ()
	{
		// On an empty list get(-1) throws, so this may only be called after something has been
		// activated.
		List<TypeManager.Activation> all = TypeManager.activations ();
		return all.get (all.size () - 1);
	}

	private static Runtime.Call lastCall ()
	{
		List<Runtime.Call> all = Runtime.calls ();
		return all.get (all.size () - 1);
	}

	@Test
	public void pluginCallbacksReachTheRuntime ()
	{
		BeaconTransmitter transmitter = new BeaconTransmitter (RuntimeEnvironment.getApplication (), new BeaconParser ());
		AdvertiseCallback beacon = new MvxDroidBeacon_NotyficationIBeacon (transmitter);
		assertArrayEquals (new Object[] { transmitter }, lastActivation ().arguments);
		AdvertiseSettings settings = new AdvertiseSettings.Builder ().build ();
		beacon.onStartSuccess (settings);
		// A call prints as managed type plus method. A nested managed type follows its outer type
		// after '+'.
		assertEquals ("TaxiTabletUniversal.Plugins.Droid.MvxDroidBeacon+NotyficationIBeacon.onStartSuccess", lastCall ().toString ());
		assertSame (settings, lastCall ().arguments [0]);
		beacon.onStartFailure (AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE);
		assertArrayEquals (new Object[] { AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE }, lastCall ().arguments);

		Activity activity = Robolectric.buildActivity (Activity.class).setup ().get ();
		AlertDialog dialog = new AlertDialog.Builder (activity).setPositiveButton ("OK", new MvxDroidSquarePOS_PointOfSaleActions ()).show ();
		dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
		// The click listener runs through the main looper, so the looper is idled before the call
		// is read.
		ShadowLooper.idleMainLooper ();
		assertEquals ("TaxiTabletUniversal.Plugins.Droid.MvxDroidSquarePOS+PointOfSaleActions.onClick", lastCall ().toString ());
		assertArrayEquals (new Object[] { dialog, DialogInterface.BUTTON_POSITIVE }, lastCall ().arguments);

		MvxDroidVoipClient client = new MvxDroidVoipClient ();
		MvxDroidVoipClient_PortMessageReceiver receiver = new MvxDroidVoipClient_PortMessageReceiver (client);
		assertEquals ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient, TaxiTabletUniversal.Plugins.Droid", lastActivation ().signature);
		assertArrayEquals (new Object[] { client }, lastActivation ().arguments);
		// Not exported; the broadcast below names the app's package so that it still reaches the
		// receiver.
		activity.registerReceiver (receiver, new IntentFilter ("PortSip.AndroidSample.Test.PortMessage"), Activity.RECEIVER_NOT_EXPORTED);
		Intent message = new Intent ("PortSip.AndroidSample.Test.PortMessage").setPackage (activity.getPackageName ());
		activity.sendBroadcast (message);
		ShadowLooper.idleMainLooper ();
		assertEquals ("TaxiTabletUniversal.Plugins.Droid.MvxDroidVoipClient+PortMessageReceiver.onReceive", lastCall ().toString ());
		// arguments[0] is the context and arguments[1] the delivered intent.
		assertEquals (message.getAction (), ((Intent) lastCall ().arguments [1]).getAction ());

		List<String> activated = new ArrayList<> ();
		// Each no-argument constructor records an activation whose instance is the object just
		// built. The type name before the first comma is kept, and the assembly after it is
		// dropped.
		for (Supplier<Object> peer : List.<Supplier<Object>>of (MvxDroidExternalPaymentProcess_BaxiCallbackHandler::new, MvxDroidHardwareAndFeatureMonitor::new, MvxDroidNetworkManager::new)) {
			assertSame (peer.get (), lastActivation ().instance);
			activated.add (lastActivation ().typeName.split (",") [0]);
		}
		assertEquals (List.of ("TaxiTabletUniversal.Plugins.Droid.MvxDroidExternalPaymentProcess+BaxiCallbackHandler",
			"TaxiTabletUniversal.Plugins.Droid.MvxDroidHardwareAndFeatureMonitor", "TaxiTabletUniversal.Plugins.Droid.MvxDroidNetworkManager"), activated);
	}
}
