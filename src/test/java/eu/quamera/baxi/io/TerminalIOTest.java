package eu.quamera.baxi.io;

import static eu.quamera.baxi.client.PosEvents.args;
import static eu.quamera.baxi.client.PosEvents.freePort;
import static eu.quamera.baxi.client.PosEvents.purchase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilitiesTest;
import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.client.BaxiErrorEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.PosEvents;
import eu.quamera.baxi.client.PrintTextEventArgs;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.pcl.PCLReader;
import eu.quamera.baxi.pcl.PclUtilitiesWrapper;
import host.AndroidHostRunner;
import host.ShadowUsbLink;
import host.ShadowUsbPermission;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import mono.android.Runtime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import terminal.CardTerminal;
import terminal.Framing;

/**
 * BaxiCtrl on the "usb" link (the DLE/STX link layer over Android's USB host) and
 * on the "ingenico" link (through the terminal link service), each against the terminal stand-in,
 * its events as the app's listener MvxDroidIngenicoLinkPOS hands them to the runtime.
 */
@RunWith(AndroidHostRunner.class)
public class TerminalIOTest
{
	/**
	 * Link layer control bytes. The test below sends a frame as DLE STX, the data with a DLE byte
	 * doubled, DLE ETX and an LRC that the client accepts. That LRC is the XOR of the unstuffed
	 * data and the closing DLE and ETX. For data 0x63, 0x10 it is 0x63^0x10^0x10^0x03 = 0x60.
	 */
	private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, DLE = 0x10, NAK = 0x15;

	private final Application app = RuntimeEnvironment.getApplication ();
	private final CardTerminal terminal = new CardTerminal ("12345678", "SN000042");
	/**
	 * Rebuilt in setUp for each test together with listener, so no events or link state carry over
	 * between tests.
	 */
	private BaxiCtrl baxi;
	private PosEvents listener;

	/** The readers' companions live as long as the app's process: each test is a process of its own. */
	@Before
	public void setUp () throws Exception
	{
		// Resets the static pclUtilities field through reflection, so a companion that an earlier
		// test created is not picked up by this test's BaxiCtrl.
		Field companions = PclUtilitiesWrapper.class.getDeclaredField ("pclUtilities");
		companions.setAccessible (true);
		companions.set (null, null);
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		baxi = new BaxiCtrl (app);
		listener = new PosEvents ();
		baxi.addBaxiCtrlEventListener (listener.pos);
	}

	@After
	public void tearDown () throws Exception
	{
		terminal.close ();
		baxi.close ();
	}

	/** Waits for the listener's errors with these codes, in any order, passing other errors by. */
	private void errors (Integer... codes) throws InterruptedException
	{
		// Duplicate codes collapse into one entry. Removing a code that is not awaited changes
		// nothing, so the loop only ends once every awaited code has been seen.
		Set<Integer> awaited = new HashSet<> (Arrays.asList (codes));
		while (!awaited.isEmpty ())
			awaited.remove (((BaxiErrorEventArgs) args (listener.until ("OnBaxiError"), "OnBaxiError")).getErrorCode ());
	}

	/** A terminal on USB as the USB manager lists it: one data interface with bulk IN and OUT. */
	private UsbDevice usbTerminal (String name, String maker, String product, boolean allowed)
	{
		// The shadow UsbManager lists the device and records whether the app may use it; that flag
		// decides whether open can claim it, as usbDevicesAreTakenByNameOrMakerWhenAllowed shows.
		UsbDevice device = PclUtilitiesTest.usbTerminal (0x079B, name, maker, product);
		shadowOf ((UsbManager) app.getSystemService (UsbManager.class)).addOrUpdateUsbDevice (device, allowed);
		return device;
	}

	/** The terminal stand-in on the device's end of the connection that the client opened. */
	private void plugIn (UsbDevice device)
	{
		ShadowUsbLink link = Shadow.extract (ShadowUsbPermission.opened (device));
		terminal.run (link.getOutgoingDataStream (), link.toApp (), new Framing.Usb (link.toApp ()));
	}

	@Test
	public void usbLinkCarriesOpenAndAPurchase () throws Exception
	{
		baxi.setSerialDriver ("USB");
		// The product string is set to the client's own DeviceString, so the device is found by
		// that string rather than by its maker.
		UsbDevice device = usbTerminal ("/dev/bus/usb/001/002", "Ingenico", baxi.getDeviceString (), true);
		assertEquals (1, baxi.open ());
		plugIn (device);
		// OnConnected may arrive among the events before OnLocalMode, so the whole list up to that
		// point is searched rather than its first entry.
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		assertTrue (events.toString (), events.stream ().anyMatch (call -> call.method.equals ("OnConnected")));
		assertEquals ("12345678", baxi.getTerminalID ());
		// a frame the client does not expect outside a transaction: error 7012, and the USB link stays open
		terminal.print ("COPY");
		errors (7012);

		terminal.insertCard ("5413330089010012=25122011143857589");
		listener.until ("OnTLDReceived");
		// The amount is in minor units and the operator is "0003"; the receipt at the end prints
		// 4711 as 47.11.
		assertEquals (1, baxi.transferAmount (purchase (4711, "0003")));
		events = listener.until ("OnLocalMode");
		LocalModeEventArgs result = args (events, "OnLocalMode");
		assertEquals (4711, result.getTotalAmount ());
		// Only the last four digits of 5413330089010012 stay visible; the twelve before them
		// become stars.
		assertEquals ("************0012", result.getTruncatedPan ());
		assertTrue (((PrintTextEventArgs) args (events, "OnPrintText")).getPrintText ().contains ("OPERATOR 0003\nCARD ************0012\nAMOUNT 47.11"));
	}

	@Test
	public void usbDevicesAreTakenByNameOrMakerWhenAllowed () throws Exception
	{
		baxi.setSerialDriver ("usb");
		// neither the DeviceString's nor the TerminalVendor's
		usbTerminal ("/dev/bus/usb/001/003", "Other", "Card reader", true);
		// The driver name is given in lower case here and in upper case in the test above; open
		// accepts both. This device matches neither rule, so open returns 0 and reports both
		// errors.
		assertEquals (0, baxi.open ());
		errors (7011, NetsError.USB_DEVICE_NOT_FOUND);
		// Closing between attempts lets each open start from scratch.
		baxi.close ();
		// the TerminalVendor's, not allowed, then allowed
		UsbDevice device = usbTerminal ("/dev/bus/usb/001/004", "INGENICO SA", "Move/5000", false);
		assertEquals (0, baxi.open ());
		// The maker matches but permission is missing, so the device is found but the connection
		// fails.
		errors (7011, NetsError.USB_CONNECTION_FAILED);
		baxi.close ();
		// Listing the same path again replaces its permission flag. plugIn still uses the device
		// object from the first listing.
		usbTerminal ("/dev/bus/usb/001/004", "INGENICO SA", "Move/5000", true);
		assertEquals (1, baxi.open ());
		plugIn (device);
		listener.until ("OnLocalMode");
		assertEquals ("SN000042", baxi.getTerminalSerialNumber ());
	}

	/** A link layer frame as it arrives: DLE STX, data, DLE ETX, LRC. */
	private static byte[] frame (InputStream in) throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream ();
		// Copies bytes until a DLE is followed by ETX, then takes one more byte, the LRC. At end
		// of stream it returns what it has read so far.
		for (int b = in.read (), last = 0; b >= 0; last = b, b = in.read ()) {
			frame.write (b);
			if (last == DLE && b == ETX) {
				frame.write (in.read ());
				break;
			}
		}
		return frame.toByteArray ();
	}

	@Test
	public void usbLinkLayerSendsAgainOnNakAndRefusesABadLrc () throws Exception
	{
		baxi.setSerialDriver ("usb");
		UsbDevice device = usbTerminal ("/dev/bus/usb/001/005", "Ingenico", baxi.getDeviceString (), true);
		assertEquals (1, baxi.open ());
		ShadowUsbLink link = Shadow.extract (ShadowUsbPermission.opened (device));
		InputStream fromClient = link.getOutgoingDataStream ();
		OutputStream toClient = link.toApp ();
		byte[] attributes = frame (fromClient);
		assertEquals (0x61, attributes [2]);
		byte lrc = 0;
		// XOR over everything after DLE STX up to the byte before the LRC, that is the data plus
		// DLE ETX. This matches the rule the client applies to the frame at 387.
		for (int i = 2; i < attributes.length - 1; i++)
			lrc ^= attributes [i];
		assertEquals (lrc, attributes [attributes.length - 1]);
		// A NAK makes the client send the same frame again byte for byte. The ACK after it makes
		// the client end the exchange with EOT.
		toClient.write (NAK);
		toClient.flush ();
		assertArrayEquals (attributes, frame (fromClient));
		toClient.write (ACK);
		toClient.flush ();
		assertEquals (EOT, fromClient.read ());

		// The LRC is flipped in its lowest bit, so the client answers NAK. The same frame with the
		// right LRC, 0x60, gets an ACK.
		toClient.write (new byte[] { DLE, STX, 0x63, DLE, DLE, DLE, ETX, 0x63 ^ DLE ^ DLE ^ ETX ^ 1 });
		toClient.flush ();
		assertEquals (NAK, fromClient.read ());
		toClient.write (new byte[] { DLE, STX, 0x63, DLE, DLE, DLE, ETX, 0x63 ^ DLE ^ DLE ^ ETX });
		toClient.flush ();
		assertEquals (ACK, fromClient.read ());
	}

	/**
	 * The "ingenico" link up: the reader paired and chosen, the host running the service for the
	 * client's start and bind, the terminal stand-in on the reader's serial port profile socket.
	 */
	private ServiceController<PclService> linkThroughTheService () throws Exception
	{
		shadowOf (app).grantPermissions (Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = app.getSystemService (BluetoothManager.class).getAdapter ();
		BluetoothDevice reader = adapter.getRemoteDevice ("00:11:22:33:44:55");
		shadowOf (adapter).setEnabled (true);
		// Two bonded devices, so getPairedReaders returns both and setCurrentReader must pick the
		// reader by its address.
		shadowOf (adapter).setBondedDevices (Set.of (adapter.getRemoteDevice ("00:11:22:33:44:66"), reader));
		// the link remembers the serial port profile socket (mode 2)
		app.getSharedPreferences ("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit ().putInt ("ConnectMode", 2).commit ();
		PCLReader readers = new PCLReader (app);
		assertEquals (2, readers.getPairedReaders ().size ());
		assertTrue (readers.setCurrentReader (reader.getAddress ()));

		ServiceController<PclService> service = Robolectric.buildService (PclService.class).create ();
		// Hands the service's binder to any bind to PclService, so the client's bind during open
		// reaches this instance.
		shadowOf (app).setComponentNameAndServiceForBindService (new ComponentName (app, PclService.class), service.get ().onBind (null));
		baxi.setSerialDriver ("ingenico");
		baxi.setSocketListenerPort (freePort ());
		assertEquals (1, baxi.open ());
		assertTrue (readers.existActivatedPCLDevice ());
		// Robolectric does not run a started service by itself. The intent that open started is
		// taken and passed to onStartCommand with start id 1.
		service.withIntent (shadowOf (app).getNextStartedService ()).startCommand (0, 1);
		ShadowBluetoothSocket socket = shadowOf (reader.createRfcommSocketToServiceRecord (UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB")));
		terminal.run (socket.getOutputStreamSink (), socket.getInputStreamFeeder (), Framing.TCP);
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		assertEquals ("OnConnected", events.get (0).method);
		return service;
	}

	@Test
	public void ingenicoLinkReachesTheTerminalThroughTheService () throws Exception
	{
		ServiceController<PclService> service = linkThroughTheService ();
		assertEquals ("SN000042", baxi.getTerminalSerialNumber ());
		// the service's link goes down: STATE_CHANGED DISCONNECTED
		service.get ().disconnectPcl ();
		listener.until ("OnDisconnected");
		service.destroy ();
	}

	@Test
	public void closeEndsAnIngenicoLinkThatIsUp () throws Exception
	{
		ServiceController<PclService> service = linkThroughTheService ();
		// Runs close on a thread of its own with a 10 second join, so a close that blocks fails
		// the assertion instead of hanging the test.
		Thread close = new Thread (baxi::close);
		close.start ();
		close.join (10000);
		assertFalse ("close waits for the terminal", close.isAlive ());
		listener.until ("OnDisconnected");
		service.destroy ();
	}

	/**
	 * The service's bridge to the client: a message in pieces is taken whole, a new connection of
	 * the stack closes the one before, and a bridge that the service refuses is reported.
	 */
	@Test
	public void theBridgeTakesWholeMessagesAndTheStacksLastConnection () throws Exception
	{
		BlockingQueue<String> toLinkLayer = new LinkedBlockingQueue<> ();
		BlockingQueue<PCLTcpErrorReason> errors = new LinkedBlockingQueue<> ();
		// Notifications come from the wrapper's threads while the test reads the list.
		List<PCLTcpNotificationType> notifications = new java.util.concurrent.CopyOnWriteArrayList<> ();
		int port = freePort ();
		PCLTcpServerWrapper wrapper = new PCLTcpServerWrapper (port, new PCLTcpServerIOListener () {
			public void sendLog (String message) {}
			public void sendToLinkLayer (byte[] dataBuffer) { toLinkLayer.add (new String (dataBuffer)); }
			public void sendNotificationToLinkLayer (PCLTcpNotificationType notificationType) { notifications.add (notificationType); }
			public void sendErrorToLinkLayer (PCLTcpErrorReason errorReason, String errorText) { errors.add (errorReason); }
		}, app);
		// Created and then destroyed, so the bind the wrapper makes is reported as
		// PCLTcpErrorReason.Init. That report is checked once the main looper has run.
		PclService stopped = Robolectric.buildService (PclService.class).create ().destroy ().get ();
		shadowOf (app).setComponentNameAndServiceForBindService (new ComponentName (app, PclService.class), stopped.onBind (null));
		wrapper.open (0, 0, "");
		try (Socket first = new Socket ("127.0.0.1", port); Socket second = new Socket ()) {
			// Each message carries a two-byte big-endian length: {0, 5} announces five bytes. 'ab'
			// and, 200 ms later, 'cde' reach the link layer as one "abcde".
			first.getOutputStream ().write (new byte[] {0, 5, 'a', 'b'});
			Thread.sleep (200);
			first.getOutputStream ().write ("cde".getBytes ());
			assertEquals ("abcde", toLinkLayer.poll (5, TimeUnit.SECONDS));

			// The second socket connects to the same server. The wrapper then closes the first
			// connection, whose read returns -1.
			second.connect (first.getRemoteSocketAddress ());
			first.setSoTimeout (5000);
			assertEquals (-1, first.getInputStream ().read ());
			second.getOutputStream ().write (new byte[] {0, 1, 'x'});
			assertEquals ("x", toLinkLayer.poll (5, TimeUnit.SECONDS));
			Thread.sleep (200);
			// The reply goes to the newest connection with the same prefix: 0, 1 and then 'y'.
			assertTrue (wrapper.sendMessage ("y".getBytes (), 1));
			DataInputStream fromWrapper = new DataInputStream (second.getInputStream ());
			assertEquals (1, fromWrapper.readShort ());
			assertEquals ('y', fromWrapper.read ());
			// the link layer is told that the first connection ended before the second began
			assertEquals (List.of (PCLTcpNotificationType.SOCKET_CLIENT_CONNECTED, PCLTcpNotificationType.SOCKET_CLIENT_DISCONNECTED, PCLTcpNotificationType.SOCKET_CLIENT_CONNECTED), notifications);
		}
		// Runs the callbacks posted to the main looper, among them the Init error of the refused
		// bind.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (errors.contains (PCLTcpErrorReason.Init));
		wrapper.close (true);
	}
}
