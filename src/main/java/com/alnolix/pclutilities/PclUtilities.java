/*
 * Keeps the activated companion as one string in a pairing file and works everything else out from
 * that string. getActivatedCompanion reads the file back, activate overwrites it, and the inner
 * companion classes either compare against it or write their own form into it. Bluetooth
 * companions come from the adapter's bonded devices, USB ones from the USB manager's device list
 * filtered by vendor id, and the IP terminal is parsed back out of the stored string. Nothing is
 * cached, so every check reads the file again.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The terminals (companions) that the tablet can link to: paired Bluetooth devices, terminals on
 * USB and IP terminals. The activated one is kept in the pairing file, in the files of the given
 * package, where the service reads it back: a Bluetooth address, the name of a USB companion
 * ("LLT" is the USB link to whichever terminal is plugged), or an IP terminal as
 * "ip_mac_ssl_name".
 */
public class PclUtilities {

    private static final String TAG = "PCLUTIL_2.21.01";
    private static final String LLT = "LLT";

    private final Context mContext;
    private final File mPairingFile;

    public PclUtilities(Context context, String packageName, String pairingFile) {
        mContext = context;
        Context owner = context;
        // When the named package is not found, the given context stays the owner, so the pairing
        // file is kept in the caller's own files directory.
        try {
            owner = context.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PclLog.w(TAG, e);
        }
        // Only the path is built here; the file exists after a first activate, and until then
        // getActivatedCompanion gives "".
        mPairingFile = new File(owner.getFilesDir(), pairingFile);
    }

    /** The activated companion, "" when none. */
    public String getActivatedCompanion() {
        try {
            // Any read failure, including a missing file, gives "". trim drops a trailing newline
            // or spaces, so a hand-written file still compares equal to an address or name.
            return new String(Files.readAllBytes(mPairingFile.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Activates the paired Bluetooth device with this address: 0 when done, -1 otherwise. */
    public int ActivateCompanion(String address) {
        Set<BluetoothCompanion> paired = GetPairedCompanions();
        if (paired != null) {
            for (BluetoothCompanion companion : paired) {
                // The match ignores case, but what is stored is the device's own spelling of the
                // address, not the caller's argument.
                if (companion.getBluetoothDevice().getAddress().equalsIgnoreCase(address)) {
                    return activate(companion.getBluetoothDevice().getAddress()) ? 0 : -1;
                }
            }
        }
        // Also reached when there is no Bluetooth adapter, since paired is then null.
        PclLog.w(TAG, "ActivateCompanion: %s is not paired", address);
        return -1;
    }

    /** The paired Bluetooth devices, null without a Bluetooth adapter. */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        // Null rather than an empty set, so callers can tell a missing adapter from having no
        // paired devices.
        if (adapter == null) {
            return null;
        }
        Set<BluetoothCompanion> companions = new LinkedHashSet<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            companions.add(new BluetoothCompanion(device));
        }
        return companions;
    }

    /** The terminals plugged on USB. */
    public Set<UsbDevice> getUsbDevices() {
        Set<UsbDevice> devices = new LinkedHashSet<>();
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            // Devices whose vendor id fails isIngenicoUsbDevice are left out; the rest keep the
            // manager's order.
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (isIngenicoUsbDevice(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    public Set<UsbCompanion> getUsbCompanions() {
        Set<UsbCompanion> companions = new LinkedHashSet<>();
        for (UsbDevice device : getUsbDevices()) {
            // The product name reported by the device becomes the companion's name, which is the
            // string that activate stores.
            companions.add(new UsbCompanion(device, device.getProductName()));
        }
        return companions;
    }

    /** The known IP terminals: the activated one, when it is an IP terminal. */
    public Set<IpTerminal> getIPTerminals() {
        Set<IpTerminal> terminals = new LinkedHashSet<>();
        String[] parts = getActivatedCompanion().split("_", 4);
        if (parts.length == 4) {
            // Only "1" means SSL; any other third field, "0" included, means a plain link. The
            // arguments go in the constructor's order of name, ip, mac.
            terminals.add(new IpTerminal(parts[3], parts[0], parts[1], "1".equals(parts[2])));
        }
        return terminals;
    }

    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        int vendor = device.getVendorId();
        // A device counts as a terminal when its vendor id equals one of four vendor constants.
        return vendor == IngenicoUsbId.VENDOR_INGENICO || vendor == IngenicoUsbId.VENDOR_SAGEM
                || vendor == IngenicoUsbId.VENDOR_LANDI || vendor == IngenicoUsbId.VENDOR_LANDI_BASE;
    }

    private boolean activate(String companion) {
        // FileOutputStream truncates the file, so the new companion replaces the old one; no
        // newline is written.
        try (FileOutputStream out = new FileOutputStream(mPairingFile)) {
            out.write(companion.getBytes(StandardCharsets.UTF_8));
            PclLog.i(TAG, "activated companion %s", companion);
            return true;
        } catch (IOException e) {
            PclLog.e(TAG, e);
            // False makes ActivateCompanion return -1 and is passed straight back by the
            // companions' activate.
            return false;
        }
    }

    public class BluetoothCompanion {
        private final BluetoothDevice mDevice;

        BluetoothCompanion(BluetoothDevice device) {
            mDevice = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mDevice;
        }

        public boolean isActivated() {
            // A Bluetooth companion is activated when the stored string equals its address,
            // ignoring case.
            return mDevice.getAddress().equalsIgnoreCase(getActivatedCompanion());
        }
    }

    public class UsbCompanion {
        private final UsbDevice mDevice;
        private final String mName;
        private UsbDeviceConnection mConnection;

        public UsbCompanion(UsbDevice device, String name) {
            mDevice = device;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public UsbDevice getUsbDevice() {
            return mDevice;
        }

        public boolean activate() {
            return PclUtilities.this.activate(mName);
        }

        /** Activated by its name, or by "LLT", the USB link to the plugged terminal. */
        public boolean isActivated() {
            String activated = getActivatedCompanion();
            // With a device present, any USB companion counts as activated when "LLT" is stored;
            // without one, only an exact match of the name counts.
            return activated.equals(mName) || (mDevice != null && activated.equals(LLT));
        }

        public UsbDeviceConnection openDevice() {
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // UsbManager.openDevice returns null when the device cannot be opened; that null is
            // kept, and closeDevice then does nothing.
            mConnection = manager.openDevice(mDevice);
            return mConnection;
        }

        public void closeDevice() {
            if (mConnection != null) {
                mConnection.close();
                // Cleared so that a second closeDevice does nothing.
                mConnection = null;
            }
        }

        public UsbSerialPort getUsbSerialPort() {
            // A companion without a device gives no port.
            return (mDevice != null) ? new UsbSerialPort(mDevice) : null;
        }
    }

    public class IpTerminal {
        private final String mName;
        private final String mIp;
        private final String mMac;
        private final boolean mSsl;

        public IpTerminal(String name, String ip, String mac, boolean ssl) {
            mName = name;
            mIp = ip;
            mMac = mac;
            mSsl = ssl;
        }

        public String getName() {
            return mName;
        }

        public String getMac() {
            return mMac;
        }

        public String getIp() {
            return mIp;
        }

        public boolean isSsl() {
            return mSsl;
        }

        public boolean activate() {
            return PclUtilities.this.activate(mIp + "_" + mMac + "_" + (mSsl ? 1 : 0) + "_" + mName);
        }

        @Override
        public String toString() {
            // The SSL flag is not shown.
            return mName + " " + mIp + " " + mMac;
        }
    }
}
