/*
 * Exercises PclService under Robolectric by starting it with a pairing file name in its extras and
 * recording every ACTION_STATE_CHANGED "state" extra, in order, in states. Each link test opens a
 * loopback ServerSocket and passes its port to addDynamicBridge, then pushes bytes at the terminal
 * side and reads them at the bridge, and the reverse. The terminal side is a shadowed Bluetooth
 * socket, a TCP socket to TERMINAL_PORT or a shadowed USB link. The await, relay and carrying
 * helpers are static and package-visible so SslBridgeTest can reuse them. The controller field
 * lets destroy end whichever service start created.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.IngenicoUsbId;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilitiesTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.AndroidHostRunner;
import host.ShadowUsbLink;
import host.ShadowUsbPermission;

/** The service started and bound, its links (Bluetooth, IP terminal, USB), the dynamic bridge, the connect request. */
@RunWith(AndroidHostRunner.class)
public class PclServiceTest {

    /**
     * The same name goes to the service's FILE_NAME extra and to every PclUtilities built here,
     * which is what ties the test's activations to the service it starts.
     */
    private static final String PAIRING = "pairing_addr.txt";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so that await and the final equality check can iterate it while broadcasts
     * keep arriving.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Set only by start; stays null in a test that never starts the service, which destroy checks.
     */
    private ServiceController<PclService> controller;

    /**
     * Polls up to 500 times, each pass running pending main-looper tasks so queued broadcasts get
     * delivered and then sleeping 20 ms, about 10 s in all; if the condition still fails,
     * assertTrue reports the given message.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Started as PCLTcpServerWrapper starts it: its pairing file named in the extras. */
    private PclService start() {
        // Registered before the service is created so the first state broadcast is not missed;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
                .putExtra("FILE_NAME", PAIRING);
        // create then startCommand (flags 0, start id 1) runs onCreate and onStartCommand with
        // this intent; the controller is kept so destroy can end the service.
        controller = Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void destroy() {
        // Guards tests that never called start.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void serviceBindsForBothCallers() {
        PclService service = start();
        // The same binder is cast both to PclService.LocalBinder and to PclBinder, and both
        // getService calls must reach this one service instance.
        IBinder binder = service.onBind(new Intent(app, PclService.class));
        IPclService pcl = ((PclService.LocalBinder) binder).getService();
        assertSame(service, ((PclBinder) binder).getService());
        // Port 40123 is accepted but port 0 is refused; nothing was activated under the pairing
        // file in this test, and connectPcl is expected to return false.
        assertTrue(pcl.addDynamicBridge(40123, 1));
        assertFalse(pcl.addDynamicBridge(0, 1));
        assertFalse(service.connectPcl());
    }

    /** The paired terminal, activated; the link remembers its serial port profile socket (mode 2). */
    private BluetoothDevice pairedTerminal() {
        // Granted first so that the adapter calls below, which these permissions guard, succeed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Enabled and bonded so that ActivateCompanion finds the address among the paired devices
        // and returns 0.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(java.util.Set.of(terminal));
        assertEquals(0, new PclUtilities(app, app.getPackageName(), PAIRING).ActivateCompanion(terminal.getAddress()));
        // commit writes synchronously, so ConnectMode 2 is stored before the service starts and
        // reads it.
        app.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit()
                .putInt("ConnectMode", 2).commit();
        return terminal;
    }

    @Test
    public void bluetoothLinkCarriesTheBridgeBothWays() throws Exception {
        // the terminal stand-in is on the device's serial port profile socket
        BluetoothDevice terminal = pairedTerminal();

        // Port 0 picks a free port and backlog 1 suffices for the single bridge the service dials
        // back to.
        try (ServerSocket ecr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PclService service = start();
            ((IPclService) ((PclService.LocalBinder) service.onBind(null)).getService()).addDynamicBridge(ecr.getLocalPort(), 1);
            // The test expects this to be the socket the service reads: bytes fed to its input
            // must come out of the bridge.
            ShadowBluetoothSocket socket = shadowOf(terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID));
            ecr.setSoTimeout(10000);
            try (Socket bridge = ecr.accept()) {
                bridge.setSoTimeout(10000);
                // Fed only after the bridge is accepted; readFully then waits for exactly these
                // five bytes.
                socket.getInputStreamFeeder().write(new byte[] {0, 3, 0x63, 0x31, 0x1E});
                byte[] fromTerminal = new byte[5];
                new java.io.DataInputStream(bridge.getInputStream()).readFully(fromTerminal);
                assertArrayEquals(new byte[] {0, 3, 0x63, 0x31, 0x1E}, fromTerminal);
                await(() -> states.contains("CONNECTED"), "link up");

                // Reverse direction: four bytes written at the bridge must show up on the socket's
                // output sink.
                bridge.getOutputStream().write("[00]".getBytes());
                InputStream sink = socket.getOutputStreamSink();
                byte[] toTerminal = new byte[4];
                for (int n = 0; n < 4; ) {
                    // Loops because a single read may return fewer than the bytes asked for.
                    n += sink.read(toTerminal, n, 4 - n);
                }
                assertEquals("[00]", new String(toTerminal));
            }
            // disconnectPcl is expected to lead to a DISCONNECTED broadcast.
            service.disconnectPcl();
            await(() -> states.contains("DISCONNECTED"), "link down");
        }
    }

    /** The remembered way (mode 2) fails: it is forgotten, so that the next connect tries both ways. */
    @Test
    public void bluetoothLinkForgetsAWayThatFails() throws Exception {
        BluetoothDevice terminal = pairedTerminal();
        android.content.SharedPreferences preferences = app.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        // the terminal no longer answers that way
        terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID).close();
        start();
        // The default of 2 means a removed key also keeps the wait going, so only a stored value
        // other than 2 passes.
        await(() -> preferences.getInt("ConnectMode", 2) != 2, "remembered way forgotten");
    }

    /** The test plays the IP terminal: it takes the connect request and connects back to the stack. */
    @Test
    public void ipTerminalAnswersTheConnectRequestAndIsBridged() throws Exception {
        PclUtilities utilities = new PclUtilities(app, app.getPackageName(), PAIRING);
        assertTrue(utilities.new IpTerminal("kass\u00e95000", "127.0.0.1", "00:aa:bb:cc:dd:ee", false).activate());
        // The connect request is expected as a UDP datagram to this port on the activated
        // terminal's address, here loopback.
        try (DatagramSocket listener = new DatagramSocket(65004, InetAddress.getLoopbackAddress());
                ServerSocket ecr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            ecr.setSoTimeout(10000);
            start().addDynamicBridge(ecr.getLocalPort(), 1);
            DatagramPacket request = new DatagramPacket(new byte[200], 200);
            listener.receive(request);
            // Layout as read here: byte 1 is the name length n with the name at 2 to 2+n; from mac
            // = 2+n, two bytes are skipped and the next six are the MAC octets; the last byte is
            // 0. With n = 10 the MAC sits at 14 to 20.
            byte[] data = java.util.Arrays.copyOf(request.getData(), request.getLength());
            assertEquals("kass\u00e95000", new String(data, 2, data[1], java.nio.charset.StandardCharsets.UTF_8));
            int mac = 2 + data[1];
            assertArrayEquals(new byte[] {0, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee},
                    java.util.Arrays.copyOfRange(data, mac + 2, mac + 8));
            assertEquals(0, data[data.length - 1]);

            // Connecting to TERMINAL_PORT answers the request as the terminal; the service is then
            // expected to dial the bridge, accepted here.
            try (Socket terminal = new Socket(InetAddress.getLoopbackAddress(), PclService.TERMINAL_PORT);
                    Socket bridge = ecr.accept()) {
                assertEquals("[00]", relay(terminal, bridge, "[00]"));
                assertEquals("D 0", relay(bridge, terminal, "D 0"));
                await(() -> states.contains("CONNECTED"), "link up");
                // the requests stop: at most one was on its way
                listener.setSoTimeout(1500);
                int late = 0;
                try {
                    while (late < 3) {
                        listener.receive(request);
                        late++;
                    }
                } catch (java.net.SocketTimeoutException none) {
                    // no more requests
                }
                assertTrue("requests after the link: " + late, late <= 1);
            }
            // Closing both sockets at the end of the try block is what should bring DISCONNECTED.
            await(() -> states.contains("DISCONNECTED"), "link down");
        }
    }

    /** Writes the text at one end and reads it at the other. */
    static String relay(Socket from, Socket to, String text) throws Exception {
        // Sends text.getBytes() and reads back exactly text.length() bytes, so the text must be
        // one byte per character; the receiving side gets a 10 s timeout so a missing relay fails
        // rather than hangs.
        from.getOutputStream().write(text.getBytes());
        to.setSoTimeout(10000);
        byte[] received = new byte[text.length()];
        new java.io.DataInputStream(to.getInputStream()).readFully(received);
        return new String(received);
    }

    /**
     * The stack's next bridge that brings the text: the stack opens a bridge for each link it takes from
     * the link thread, so a bridge of a link that ended, or that no terminal speaks on, is passed over.
     */
    static Socket carrying(ServerSocket ecr, String text) throws Exception {
        // Accepts bridges one after another; when none arrives, ecr's own timeout ends the loop
        // with an exception.
        while (true) {
            Socket bridge = ecr.accept();
            // Two seconds for each bridge to deliver the text before it counts as passed over.
            bridge.setSoTimeout(2000);
            try {
                byte[] received = new byte[text.length()];
                new java.io.DataInputStream(bridge.getInputStream()).readFully(received);
                // A wrong text throws AssertionError, which the IOException catch does not take,
                // so it fails the test instead of skipping the bridge.
                assertEquals(text, new String(received));
                return bridge;
            } catch (java.io.IOException passedOver) {
                bridge.close();
            }
        }
    }

    /** A USB terminal detached and attached again; disconnectPcl then ends the link and brings no false one. */
    @Test
    public void usbTerminalIsUnlinkedWhenDetachedAndLinkedWhenAttached() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = PclUtilitiesTest.usbTerminal(IngenicoUsbId.VENDOR_INGENICO, "/dev/bus/usb/001/002");
        // true grants the app USB permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Activated before the service starts so the service finds a USB companion on start.
        new PclUtilities(app, app.getPackageName(), PAIRING).new UsbCompanion(null, "LLT").activate();
        // Backlog 8 because each link the service takes opens a new bridge, and stale ones may
        // queue before the right one is found.
        try (ServerSocket ecr = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            ecr.setSoTimeout(10000);
            PclService service = start();
            service.addDynamicBridge(ecr.getLocalPort(), 1);
            for (int attached = 0; attached < 2; attached++) {
                // Expected count of state broadcasts once linked: 1 on the first pass (CONNECTED),
                // 3 on the second (CONNECTED, DISCONNECTED, CONNECTED).
                int linked = 1 + 2 * attached;
                // the terminal speaks until it is heard, on the app's latest connection: the link drops what
                // comes before the stack takes it
                await(() -> {
                    // Writes on every poll; a RuntimeException or IOException while reaching or
                    // writing the link counts as not ready and the poll goes on.
                    try {
                        ((ShadowUsbLink) Shadow.extract(ShadowUsbPermission.opened(device))).toApp().write("[00]".getBytes());
                    } catch (RuntimeException | java.io.IOException notYet) {
                        return false;
                    }
                    return states.size() == linked;
                }, "linked");
                try (Socket bridge = carrying(ecr, "[00]")) {
                    if (attached == 0) {
                        // Detaching takes both steps: the device leaves the USB manager and the
                        // DETACHED broadcast carries it in EXTRA_DEVICE.
                        shadowOf(usb).removeUsbDevice(device);
                        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
                        await(() -> states.size() == 2, "unlinked");
                        // Re-added after DISCONNECTED so the second pass can link again.
                        shadowOf(usb).addOrUpdateUsbDevice(device, true);
                    }
                }
            }
            // disconnectPcl must bring the fourth state, DISCONNECTED.
            service.disconnectPcl();
            await(() -> states.size() == 4, "link down");
            // The pause and looper idle let any late broadcast arrive, so the exact list below
            // proves no extra CONNECTED followed.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("CONNECTED", "DISCONNECTED", "CONNECTED", "DISCONNECTED"), states);
        }
    }
}
