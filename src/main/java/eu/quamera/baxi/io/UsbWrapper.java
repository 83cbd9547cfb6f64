/*
 * Opens the terminal's USB device and moves raw bytes to and from it for a USBIOListener. open
 * looks the device up, requires host permission to be granted already, claims the first interface
 * that has both a bulk IN and a bulk OUT endpoint, and starts a reader thread. That thread queues
 * a UsbRequest on the IN endpoint and forwards each completed packet to the listener, while
 * sendMessage writes synchronously on the OUT endpoint. The connection fields are guarded by the
 * object's monitor; reader is volatile because the reader thread polls it without the lock, and
 * close clears it to stop that thread.
 */
package eu.quamera.baxi.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The "usb" link: the terminal's device from Android's USB host API, found by its product name
 * (DeviceString) or else by its maker (TerminalVendor), carrying raw bytes both ways over its bulk
 * endpoints. The DLE/STX link layer above it does the framing.
 */
public class UsbWrapper {

    /**
     * Base timeout in ms; writes wait five times as long, 1000 ms.
     */
    private static final int TRANSFER_TIMEOUT = 200;

    private final Context context;
    private final USBIOListener listener;
    private final String vendorName;
    private final String productName;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbRequest request;
    private volatile Thread reader;

    public UsbWrapper(Context context, USBIOListener listener, String vendorName, String productName) {
        this.context = context;
        this.listener = listener;
        this.vendorName = vendorName;
        this.productName = productName;
    }

    private UsbDevice findDevice(UsbManager manager) {
        // An exact product name match anywhere wins before any maker match is tried.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (productName != null && productName.equals(device.getProductName()))
                return device;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            String maker = device.getManufacturerName();
            // Case-insensitive substring match, e.g. vendor "abc" matches maker "ABC Inc".
            if (vendorName != null && maker != null && maker.toLowerCase().contains(vendorName.toLowerCase()))
                return device;
        }
        return null;
    }

    public synchronized boolean open(int comPort, int baudRate, String deviceString) {
        // An open connection returns true without scanning again.
        if (connection != null)
            return true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            listener.sendErrorToLinkLayer(USBErrorReason.Init, "No USB host service");
            return false;
        }
        UsbDevice device = findDevice(manager);
        if (device == null) {
            listener.sendErrorToLinkLayer(USBErrorReason.DeviceNotFound, "No USB device " + productName + " of " + vendorName);
            return false;
        }
        // Permission is not requested here; without an earlier grant open fails.
        if (!manager.hasPermission(device)) {
            listener.sendErrorToLinkLayer(USBErrorReason.Connect, "No permission for USB device " + device.getDeviceName());
            return false;
        }
        // Scanning stops at the first interface holding both bulk directions; with several bulk
        // endpoints of one direction, the last of each is kept.
        for (int i = 0; i < device.getInterfaceCount() && endpointIn == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null) {
                usbInterface = candidate;
                endpointIn = in;
                endpointOut = out;
            }
        }
        if (endpointIn == null) {
            listener.sendErrorToLinkLayer(USBErrorReason.Scan, "USB device " + device.getDeviceName() + " has no bulk endpoints");
            return false;
        }
        connection = manager.openDevice(device);
        final UsbRequest in = new UsbRequest();
        // Short-circuiting claims the interface only on an opened connection and initializes the
        // request only after a successful claim; force true lets the claim detach a kernel driver.
        // Any failure undoes the partial state.
        if (connection == null || !connection.claimInterface(usbInterface, true) || !in.initialize(connection, endpointIn)) {
            listener.sendErrorToLinkLayer(USBErrorReason.Connect, "Could not open USB device " + device.getDeviceName());
            closeConnection();
            return false;
        }
        request = in;
        final UsbDeviceConnection open = connection;
        // One max-size packet per buffer, so each completed request holds at most one packet.
        final ByteBuffer packet = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
        // The connection and request go to the thread as locals, so it does not depend on the
        // fields that close resets.
        reader = new Thread(() -> read(open, in, packet), "UsbWrapper.read");
        reader.start();
        listener.sendNotificationToLinkLayer(USBNotificationType.CLIENT_CONNECTED);
        return true;
    }

    /**
     * Reads through a request on the IN endpoint, a packet a request; the link layer takes the
     * bytes one at a time. Closing ends it.
     */
    private void read(UsbDeviceConnection open, UsbRequest in, ByteBuffer buffer) {
        // The loop ends when close has cleared reader, when queueing fails, or when requestWait
        // returns anything but this request, such as null once the connection is closed.
        while (reader == Thread.currentThread() && in.queue(buffer) && open.requestWait() == in) {
            // The second check drops a packet that completed after close began, so no bytes are
            // forwarded after close has started.
            if (reader == Thread.currentThread())
                listener.sendToLinkLayer(Arrays.copyOf(buffer.array(), buffer.position()));
            buffer.clear();
        }
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    public synchronized boolean sendMessage(byte[] data, int length) {
        if (connection == null) {
            listener.sendErrorToLinkLayer(USBErrorReason.Write, "USB device not open");
            return false;
        }
        // bulkTransfer returns the count written or a negative value; a short write counts as a
        // failure too.
        if (connection.bulkTransfer(endpointOut, data, length, TRANSFER_TIMEOUT * 5) != length) {
            listener.sendErrorToLinkLayer(USBErrorReason.Write, "Could not write " + length + " bytes to the USB device");
            return false;
        }
        return true;
    }

    public boolean close(boolean waitAndClean) {
        Thread stopped;
        synchronized (this) {
            if (connection == null)
                return true;
            // Clearing reader under the lock before closing is what tells the reader thread to
            // stop.
            stopped = reader;
            reader = null;
            closeConnection();
        }
        // With waitAndClean false the reader may still be inside requestWait, but it forwards
        // nothing more.
        if (waitAndClean && stopped != null) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                listener.sendErrorToLinkLayer(USBErrorReason.Close, "Interrupted while closing the USB device");
            }
        }
        // Sent outside the lock, and only when a connection had been open.
        listener.sendNotificationToLinkLayer(USBNotificationType.CLIENT_DISCONNECTED);
        return true;
    }

    /**
     * The interface is released before the connection closes; endpointIn must end up null, or the
     * next open would skip the endpoint scan.
     */
    private void closeConnection() {
        if (connection != null) {
            if (usbInterface != null)
                connection.releaseInterface(usbInterface);
            connection.close();
        }
        if (request != null)
            request.close();
        request = null;
        connection = null;
        usbInterface = null;
        endpointIn = null;
        endpointOut = null;
    }
}
