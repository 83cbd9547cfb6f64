/*
 * Tests how PclUtilities finds, activates and reads back companions under Robolectric shadows:
 * Bluetooth ones from bonded devices, USB terminals from the USB manager filtered by vendor, and
 * IP terminals. Activations are stored under a pairing file, so a second PclUtilities on the same
 * file sees them. usbTerminal builds the fake USB device and is public static so PclServiceTest
 * uses it too. The tests also check that activating one kind of companion deactivates another and
 * that UsbError listeners get every report.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.List;
import java.util.Set;

import host.AndroidHostRunner;

/** The companions that PclUtilities finds, activates and reads back. */
@RunWith(AndroidHostRunner.class)
public class PclUtilitiesTest {

    private static final String PAIRING = "pairing_addr.txt";

    /** A terminal on USB as the USB manager lists it: one CDC data interface, bulk IN and OUT. */
    public static UsbDevice usbTerminal(int vendorId, String name) {
        return usbTerminal(vendorId, name, "maker", "iCT");
    }

    /**
     * A single configuration with one CDC data interface: endpoint 0x81 is bulk IN and 0x02 bulk
     * OUT, both with 64-byte packets; the product id is INGENICO_ICT.
     */
    public static UsbDevice usbTerminal(int vendorId, String name, String maker, String product) {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        return new UsbDevice.Builder(name, vendorId, IngenicoUsbId.INGENICO_ICT, 2, 0, 0, maker, product,
                "1.0", new UsbConfiguration[] {configuration}, "123", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    private static BluetoothAdapter adapter(Application app) {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void pairedBluetoothCompanionIsActivatedAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = adapter(app);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55"),
                adapter.getRemoteDevice("00:11:22:33:44:66")));
        PclUtilities utilities = new PclUtilities(app, app.getPackageName(), PAIRING);
        assertEquals(2, utilities.GetPairedCompanions().size());

        assertEquals(0, utilities.ActivateCompanion("00:11:22:33:44:66"));

        // A fresh instance on the same pairing file shows the activation was stored, not only held
        // in memory.
        PclUtilities service = new PclUtilities(app, app.getPackageName(), PAIRING);
        assertEquals("00:11:22:33:44:66", service.getActivatedCompanion());
        for (PclUtilities.BluetoothCompanion companion : service.GetPairedCompanions()) {
            assertEquals(companion.getBluetoothDevice().getAddress().endsWith("66"), companion.isActivated());
        }
    }

    @Test
    public void usbTerminalIsFoundAndItsSerialPortReadsAndWrites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // true grants the app USB permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(usbTerminal(IngenicoUsbId.VENDOR_INGENICO, "/dev/bus/usb/001/002"), true);
        PclUtilities utilities = new PclUtilities(app, app.getPackageName(), PAIRING);
        utilities.new UsbCompanion(null, "LLT").activate();

        PclUtilities.UsbCompanion companion = utilities.getUsbCompanions().iterator().next();
        assertTrue(companion.isActivated());
        UsbDeviceConnection connection = companion.openDevice();
        UsbSerialPort port = companion.getUsbSerialPort();
        port.open(connection);
        ShadowUsbDeviceConnection terminal = shadowOf(connection);

        // write returns the 5 bytes written, which the shadow connection holds as outgoing data.
        assertEquals(5, port.write("hello".getBytes(), 100));
        byte[] sent = new byte[5];
        terminal.readOutgoingData(sent);
        assertArrayEquals("hello".getBytes(), sent);

        byte[] buffer = new byte[64];
        // Nothing pending, so a 50 ms read returns 0.
        assertEquals(0, port.read(buffer, 50));
        terminal.writeIncomingData("[00]".getBytes());
        StringBuilder received = new StringBuilder();
        // Up to 20 reads of 100 ms each until all 4 characters arrive, as one read may return
        // part.
        for (int i = 0; i < 20 && received.length() < 4; i++) {
            received.append(new String(buffer, 0, port.read(buffer, 100)));
        }
        assertEquals("[00]", received.toString());
        port.close();
        companion.closeDevice();
    }

    @Test
    public void companionRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A pairing file nothing was activated under gives "" as the activated companion.
        PclUtilities utilities = new PclUtilities(app, app.getPackageName(), "none.txt");
        assertEquals("", utilities.getActivatedCompanion());
        BluetoothAdapter adapter = adapter(app);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // An address that is not bonded gives -1 and records nothing.
        assertEquals(-1, utilities.ActivateCompanion("00:11:22:33:44:77"));
        assertEquals("", utilities.getActivatedCompanion());
        assertTrue(utilities.getIPTerminals().isEmpty());

        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Vendor 0x1234 is not recognised, so getUsbDevices stays empty; a Sagem vendor id is.
        shadowOf(usb).addOrUpdateUsbDevice(usbTerminal(0x1234, "/dev/bus/usb/001/003"), true);
        assertFalse(PclUtilities.isIngenicoUsbDevice(null));
        assertTrue(utilities.getUsbDevices().isEmpty());
        UsbDevice sagem = usbTerminal(IngenicoUsbId.VENDOR_SAGEM, "/dev/bus/usb/001/004");
        shadowOf(usb).addOrUpdateUsbDevice(sagem, true);
        assertEquals(Set.of(sagem), utilities.getUsbDevices());
        PclUtilities.UsbCompanion companion = utilities.getUsbCompanions().iterator().next();
        assertFalse(companion.isActivated());
        assertTrue(companion.activate());
        assertTrue(companion.isActivated());

        // Activating an IP terminal deactivates the USB companion activated just before.
        assertTrue(utilities.new IpTerminal("desk_5000", "10.0.0.7", "00:aa:bb:cc:dd:ee", true).activate());
        assertFalse(companion.isActivated());
        PclUtilities.IpTerminal ip = utilities.getIPTerminals().iterator().next();
        assertEquals(List.of("desk_5000", "10.0.0.7", "00:aa:bb:cc:dd:ee", true),
                List.of(ip.getName(), ip.getIp(), ip.getMac(), ip.isSsl()));
        // Splitting on "_" gives more than two parts, while the name "desk_5000" alone gives only
        // two.
        assertTrue(utilities.getActivatedCompanion().split("_").length > 2);

        UsbSerialPort port = companion.getUsbSerialPort();
        port.open(companion.openDevice());
        port.close();
        // After close, a read must throw IOException rather than return.
        try {
            port.read(new byte[8], 100);
            throw new AssertionError("read on a closed port");
        } catch (java.io.IOException expected) {
            // the port's reader has ended
        }
        // A new UsbCompanion with a null device and no opened connection gives no serial port.
        assertNull(utilities.new UsbCompanion(null, "LLT").getUsbSerialPort());

        // the same USB error twice: listeners hear of both
        UsbError errors = new UsbError();
        List<UsbError.Type> heard = new java.util.ArrayList<>();
        errors.addEventListener(new UsbError.EventListener() {
            @Override
            protected void onUsbErrorEvent(UsbError.Type type, UsbDevice device, String message) {
                heard.add(type);
            }
        });
        // The same report twice; listeners are reached through the main looper, hence the idle,
        // and both reports must arrive.
        errors.setInfo(UsbError.Type.USB_NO_RESPONSE, sagem, "no answer");
        errors.setInfo(UsbError.Type.USB_NO_RESPONSE, sagem, "no answer");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(UsbError.Type.USB_NO_RESPONSE, UsbError.Type.USB_NO_RESPONSE), heard);
    }
}
