package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;

import com.alnolix.pclutilities.PclUtilities;

import java.util.UUID;

/**
 * The owner of the link threads: the Bluetooth link's state and the companions.
 */
public abstract class BluetoothService extends Service {
    /** The serial port profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Volatile so that a change made on one thread is seen by the others without holding a lock.
     */
    volatile boolean mBtConnected = false;
    BluetoothAdapter mBtAdapter;
    String mBtRemoteAddress;
    volatile PclUtilities mPclUtil;

    /**
     * The activated companion when it is a Bluetooth address, null otherwise.
     */
    String getBluetoothAddress() {
        String companion = mPclUtil.getActivatedCompanion();
        // A USB name or an "ip_mac_ssl_name" entry fails the address check, so the result is null.
        return BluetoothAdapter.checkBluetoothAddress(companion) ? companion : null;
    }
}
