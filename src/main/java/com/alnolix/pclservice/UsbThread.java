/*
 * Bridges an activated companion device on USB serial to the service. run waits until PclUtilities
 * reports an activated companion, polls once a second until that companion appears among the USB
 * companions, and opens its serial port. It then reads in 100 ms slices and queues each chunk on
 * IpTxQueue, while write sends outgoing bytes from other threads. The serial port is static and
 * guarded by a read lock and a write lock; wherever both are taken, the read lock comes first, so
 * connect and closeUsbSerialPort cannot deadlock against each other. A USB detach of the companion
 * closes the port, which ends the read loop, and run's outer loop then searches again.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

class UsbThread extends ComDriverThread {
    // Members fields
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbManager mUsbManager;
    /**
     * Static, so one port is shared by every UsbThread; the constructor closes any port left by an
     * earlier instance.
     */
    private static UsbSerialPort mUsbSerialPort;
    private boolean mUsbConnected;
    /**
     * Separate locks let a blocking read and a write run at the same time; code that replaces or
     * closes the port takes both.
     */
    private static final Object mUsbSerialPortWriteLock = new Object();
    private static final Object mUsbSerialPortReadLock = new Object();
    private UsbDeviceConnection mUsbDeviceConnection = null;

    public UsbThread(BluetoothService service) {
        super(service);
        mUsbManager = (UsbManager)service.getSystemService(Context.USB_SERVICE);
        // A port left open by a previous thread is closed and cleared so this instance starts with
        // none; a close failure is only logged.
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            mUsbSerialPort = null;
        }
    }

    @Override
    public void close() {
        closeUsbSerialPort();
    }

    /**
     * Returns true only when the companion's device has permission, opens, and its serial port
     * opens on that connection. Each failure is logged and yields false, and mUsbConnected then
     * stays false so run's read loop does not start.
     */
    private boolean connect () {
        mUsbConnected = false;

        // A local copy: a detach on another thread may clear the field meanwhile.
        PclUtilities.UsbCompanion companion = mUsbCompanion;
        UsbDevice device = null;
        if (companion != null)
            device = companion.getUsbDevice();

        if (device != null) {
            PclLog.d(TAG, "UsbThread: connect to " + companion.getName());
            // No permission is requested here; without it the attempt just returns false.
            if (mUsbManager.hasPermission(device)) {
                mUsbDeviceConnection = companion.openDevice();
                if (mUsbDeviceConnection != null) {
                    // Both locks are held so no read or write touches the port while it is being
                    // swapped in and opened.
                    synchronized (mUsbSerialPortReadLock) {
                        synchronized (mUsbSerialPortWriteLock) {
                            mUsbSerialPort =  companion.getUsbSerialPort();

                            if (mUsbSerialPort != null) {
                                try {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                } catch (IOException e) {
                                    // Releases the device opened above, since its serial port
                                    // could not be opened.
                                    companion.closeDevice();
                                    return false;
                                }
                                mUsbConnected = true;
                                return true;
                            }
                            else
                                PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                        }
                    }
                }
                else
                    PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
            }
            else
                PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");

        }
        else
            PclLog.e(TAG, "UsbThread: connect device is null!");
        return false;
    }

    /**
     * Picks the first activated companion in the set's iteration order and keeps it in
     * mUsbCompanion for connect. Returns false when mPclUtil is null, the set is null, or no
     * companion is activated, leaving mUsbCompanion unchanged in those cases.
     */
    boolean findCompanion () throws InterruptedException {
        boolean ret = false;
        if (bluetoothService.mPclUtil != null) {
            Set<PclUtilities.UsbCompanion> companions = bluetoothService.mPclUtil.getUsbCompanions();
            checkIdle(new InterruptedException());
            if (companions != null) {
                for (PclUtilities.UsbCompanion companion : companions) {
                    if (companion.isActivated()) {
                        ret = true;
                        mUsbCompanion = companion;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void run() {
        PclLog.d(TAG, "UsbThread: Started");
        String companionName = "";
        try {
            // Each pass is one full cycle of search, connect, read and disconnect; passes repeat
            // until checkIdle returns true.
            while (! checkIdle(new InterruptedException())) {
                // Looking for an activated companion
                while (bluetoothService.mPclUtil != null) {
                    // A null name means no companion is activated yet, so this loop polls once a
                    // second.
                    companionName = bluetoothService.mPclUtil.getActivatedCompanion();
                    if ((companionName != null) || checkIdle(new InterruptedException()))
                        break;
                    sleep(1000);
                }
                PclLog.i(TAG, "UsbThread: Activated companion = " + companionName);

                // Looking for an activated companion on USB
                while (! findCompanion() && ! checkIdle(new InterruptedException()))
                    sleep(1000);

                PclLog.i(TAG, "UsbThread: Activated companion is plugged!");
                if (connect() || checkIdle(new InterruptedException())) {
                    manageConnectedSocket();

                    byte[] buffer = new byte[8192];
                    int readLength = 0;
                    // Runs until interruption or until closeUsbSerialPort clears mUsbConnected,
                    // which cancel, a detach, or a read failure below can cause.
                    while (!checkInterruption(new InterruptedException()) && mUsbConnected) {
                        Arrays.fill(buffer, (byte)0);
                        synchronized (mUsbSerialPortReadLock) {
                            if (mUsbSerialPort != null) {
                                try {
                                    // Waits at most 100 ms; a return of 0 means no data arrived,
                                    // and nothing is queued. For example, reading 5 bytes gives
                                    // readLength 5, and a 5-byte copy is queued, so reusing buffer
                                    // cannot change it.
                                    readLength = mUsbSerialPort.read(buffer, 100);
                                }
                                catch (IOException e) {
                                    PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                                    readLength = -1;
                                }
                            }
                            else
                                readLength = -1;
                        }
                        if ((readLength != -1) && !checkInterruption (new InterruptedException())){
                            if (readLength > 0) {
                                IpTxQueue.put(Arrays.copyOf(buffer, readLength));
                            }
                        }
                        else {
                            // Closing clears mUsbConnected, so continue ends the read loop and the
                            // code after it runs, calling manageDisconnectedSocket a second time.
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            continue;
                        }
                    }
                    PclLog.w(TAG, "UsbThread: After Running && Connected");
                    manageDisconnectedSocket();
                    PclUtilities.UsbCompanion companion = mUsbCompanion;
                    if (companion != null)
                        companion.closeDevice();
                } else {
                    PclLog.e(TAG, "UsbThread: connect failed!");
                    sleep(1000);
                }
            }
        }
        catch (InterruptedException e) {
            PclLog.i(TAG, e);
        }
        finally {
            // Runs on every exit from run, including the InterruptedException raised in sleep
            // after cancel, so the port, device and disconnect state are released.
            closeUsbSerialPort();
            PclUtilities.UsbCompanion companion = mUsbCompanion;
            if (companion != null)
                companion.closeDevice();
            manageDisconnectedSocket();
            PclLog.d(TAG, "UsbThread: Ended");
        }
    }

    @Override
    public void write(byte[] pByteArrayToSend) throws InterruptedException {
        // Takes only the write lock, so it does not wait behind a pending 100 ms read; if no port
        // is open, the bytes are dropped without notice.
        synchronized (mUsbSerialPortWriteLock) {
            if (mUsbSerialPort != null) {
                int lengthAlreadySent = 0;
                do {
                    int lengthSent = 0;
                    try {
                        // Send only the part not written yet
                        lengthSent = mUsbSerialPort.write(Arrays.copyOfRange(pByteArrayToSend, lengthAlreadySent, pByteArrayToSend.length), 100);
                    }
                    catch (IOException e) {
                        PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                        return;
                    }
                    // Example: for 10 bytes, a first write returning 4 makes the next pass send
                    // bytes 4 to 9; a write that keeps returning 0 repeats until interruption, and
                    // an IOException leaves the rest unsent.
                    lengthAlreadySent += lengthSent;
                } while (!checkInterruption(new InterruptedException()) && (lengthAlreadySent < pByteArrayToSend.length));
            }
        }
    }

    @Override
    void cancel() {
        super.cancel();
        // Closing the port first ends the read loop; interrupt then wakes a thread sleeping in
        // run, which leaves through its InterruptedException handler.
        closeUsbSerialPort();
        interrupt();
    }

    void closeUsbSerialPort() {
        PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
        // Cleared first so run's read loop stops at its next condition check.
        mUsbConnected = false;

        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {
                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        PclLog.w(TAG, e);
                    }
                    mUsbSerialPort = null;
                }
            }
        }

        // The device connection is closed outside the locks.
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
        }
    }

    /**
     * Synchronized on this thread object, so detach callbacks are handled one at a time. Only a
     * detach of the current companion's device closes the port and device and clears
     * mUsbCompanion; run's outer loop later finds a companion again through findCompanion.
     */
    synchronized public void onUsbDeviceDetached(UsbDevice device) {
        if (device != null) {
            PclLog.w(TAG, "UsbThread: Device detached\n" + device);
            if ((mUsbCompanion != null) && (device.equals(mUsbCompanion.getUsbDevice()))) {
                closeUsbSerialPort();
                mUsbCompanion.closeDevice();
                mUsbCompanion = null;
            }
        }
    }
}
