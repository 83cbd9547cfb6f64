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
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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

/** Jobs P3, P4, P6: the service started and bound, its links, the dynamic bridge, the connect request. */
@RunWith(AndroidHostRunner.class)
public class PclServiceTest {

    private static final String PAIRING = "pairing_addr.txt";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private ServiceController<PclService> controller;

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Started as PCLTcpServerWrapper starts it: its pairing file named in the extras. */
    private PclService start() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
                .putExtra("FILE_NAME", PAIRING);
        controller = Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void serviceBindsForBothCallers() {
        PclService service = start();
        IBinder binder = service.onBind(new Intent(app, PclService.class));
        IPclService pcl = ((PclService.LocalBinder) binder).getService();
        assertSame(service, ((PclBinder) binder).getService());
        assertTrue(pcl.addDynamicBridge(40123, 1));
        assertFalse(pcl.addDynamicBridge(0, 1));
        assertFalse(service.connectPcl());
    }

    @Test
    public void bluetoothLinkCarriesTheBridgeBothWays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(java.util.Set.of(terminal));
        assertEquals(0, new PclUtilities(app, app.getPackageName(), PAIRING).ActivateCompanion(terminal.getAddress()));
        // the terminal stand-in is on the device's serial port profile socket: the link remembers that way (mode 2)
        app.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit()
                .putInt("ConnectMode", 2).commit();

        try (ServerSocket ecr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PclService service = start();
            ((IPclService) ((PclService.LocalBinder) service.onBind(null)).getService()).addDynamicBridge(ecr.getLocalPort(), 1);
            await(() -> states.contains("CONNECTED"), "link up");
            ShadowBluetoothSocket socket = shadowOf(terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID));
            ecr.setSoTimeout(10000);
            try (Socket bridge = ecr.accept()) {
                bridge.setSoTimeout(10000);
                socket.getInputStreamFeeder().write(new byte[] {0, 3, 0x63, 0x31, 0x1E});
                byte[] fromTerminal = new byte[5];
                new java.io.DataInputStream(bridge.getInputStream()).readFully(fromTerminal);
                assertArrayEquals(new byte[] {0, 3, 0x63, 0x31, 0x1E}, fromTerminal);

                bridge.getOutputStream().write("[00]".getBytes());
                InputStream sink = socket.getOutputStreamSink();
                byte[] toTerminal = new byte[4];
                for (int n = 0; n < 4; ) {
                    n += sink.read(toTerminal, n, 4 - n);
                }
                assertEquals("[00]", new String(toTerminal));
            }
            service.disconnectPcl();
            await(() -> states.contains("DISCONNECTED"), "link down");
        }
    }

    @Test
    public void ipTerminalIsSentConnectRequests() throws Exception {
        PclUtilities utilities = new PclUtilities(app, app.getPackageName(), PAIRING);
        assertTrue(utilities.new IpTerminal("desk5000", "127.0.0.1", "00:aa:bb:cc:dd:ee", true).activate());
        try (DatagramSocket listener = new DatagramSocket(65004, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            start();
            DatagramPacket request = new DatagramPacket(new byte[200], 200);
            listener.receive(request);
            byte[] data = java.util.Arrays.copyOf(request.getData(), request.getLength());
            assertEquals("desk5000", new String(data, 2, data[1]));
            int mac = 2 + data[1];
            assertArrayEquals(new byte[] {0, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee},
                    java.util.Arrays.copyOfRange(data, mac + 2, mac + 8));
            assertEquals(1, data[data.length - 1]);
        }
    }
}
