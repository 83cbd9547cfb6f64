/*
 * Runs a Bluetooth RFCOMM client link to a configured remote device and bridges it to the queue
 * threads started by the superclass. run() loops: it waits for an address, calls connect() over
 * one of two socket paths, opens the streams and starts the worker threads. forwardData() then
 * pumps received bytes into IpTxQueue until the link drops, and the loop reconnects with a growing
 * delay. Bytes going the other way arrive through write() from the receive-queue thread. A static
 * lock serializes stream writes with stream and socket closing. The path that last connected is
 * stored in shared preferences so later connects try it first.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

class BluetoothThread extends ComDriverThread {
    /**
     * True while no live socket is held, so closeBtSocket() does not close the same socket twice;
     * connect() clears it when it sets up a new socket.
     */
    private boolean mmBtSocketClosed = true;

    private BluetoothSocket mmBtSocket;
    private BluetoothDevice mmBtDevice;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;
    /**
     * Static, so one lock is shared by every instance; write(), closeInStream(), closeBtStreams()
     * and closeBtSocket() all hold it.
     */
    private static final Object mBtSocketLock = new Object();
    /**
     * 0 means no path is remembered, so connect() tries the reflective insecure socket and then
     * the SPP UUID socket. 1 means the insecure path last worked and 2 the UUID path; each of
     * these values makes connect() skip the other path's loop.
     */
    private int mmConnectMode = 0;

    BluetoothThread(BluetoothService aService) {
        super(aService);
    }

    /**
     * Closing the input stream makes a blocked read in forwardData() fail or return -1, which
     * sends it down the disconnect path; the superclass handler calls this for MSG_CLOSE_IP.
     */
    public void close() {
        closeInStream();
    }

    /**
     * Uses commit(), which writes synchronously, so the mode is stored before connect() goes on;
     * it does nothing when there is no service.
     */
    private void writeConnectMode(int connectMode) {
        if(bluetoothService != null) {
            Context appContext = bluetoothService.getApplicationContext();
            SharedPreferences sp = appContext.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("ConnectMode", connectMode);
            editor.commit();
        }
    }

    /**
     * Returns 0, the try-both-paths mode, when there is no service or nothing is stored yet.
     */
    private int readConnectMode() {
        int connectMode = 0;
        if(bluetoothService != null) {
            Context appContext = bluetoothService.getApplicationContext();
            SharedPreferences sp = appContext.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
            connectMode = sp.getInt("ConnectMode", 0);
        }
        return connectMode;
    }

    /**
     * Returns true once a socket connects, leaving mmBtSocket open for run() to take streams from.
     * Each loop makes at most one attempt because every branch ends in break. A failure on the
     * first path resets the mode to 0 and falls through to the second path. A failure there
     * returns false, and run() applies the retry delay.
     */
    private boolean connect() throws InterruptedException {
        // A single exception object that checkIdle() throws when the thread is idle or
        // interrupted; a stop request only makes checkIdle() return true, which skips both loops.
        InterruptedException e = new InterruptedException();

        bluetoothService.mBtConnected = false;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        while(mmConnectMode != 2 && !checkIdle(e)) {
            try {
                // The method is looked up by reflection, so a missing or failing method is only
                // logged; either failure resets a remembered mode to 0 so the UUID path is tried
                // next.
                Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);

                try {
                    mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;

                } catch (Exception exc) {
                    PclLog.d(TAG, "BtThread: Failed to create socket(1)");
                    PclLog.d(TAG, exc);

                    if(mmConnectMode != 0)  {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                    // The argument's type is Exception, so this calls the static overload, which
                    // only restores the interrupt flag and never throws.
                    checkInterruption(exc);
                }
            } catch (Exception exc) {
                PclLog.d(TAG, "BtThread: Failed to get method(1)");
                PclLog.d(TAG, exc);

                if(mmConnectMode != 0)  {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
                checkInterruption(exc);
            }

            //testing Bluetooth connection
            if(mmBtSocket != null && !checkIdle(e)) {
                PclLog.d(TAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Only a first success records the mode; a mode that is already remembered is
                    // left unchanged.
                    if(mmConnectMode == 0)  {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                    break;
                } catch (IOException connectException) {
                    PclLog.d(TAG, "BtThread: Connection failed(1)");
                    // Unable to connect; close the socket, forget a remembered mode so the next
                    // connect tries both paths again, and get out
                    closeBtSocket();
                    if(mmConnectMode != 0)  {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                    break;
                }
            }
            else {
                break;
            }
        }

        // Skipped when the first path connected or when mode 1 is remembered; the one-second sleep
        // before each attempt throws if the thread is interrupted.
        while(mmConnectMode != 1 && !bluetoothService.mBtConnected && !checkIdle(e)) {
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            sleep(1000);
            try {
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e1) {
                PclLog.d(TAG, "BtThread: Failed to create socket(2)");
                PclLog.d(TAG, e1);
            }
            //testing Bluetooth connection
            if(mmBtSocket != null && !checkIdle(e)) {
                PclLog.d(TAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if(mmConnectMode == 0)  {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                    break;
                } catch (IOException connectException) {
                    PclLog.d(TAG, "BtThread: Connection failed(2)");
                    // Unable to connect; close the socket, forget a remembered mode so the next
                    // connect tries both paths again, and get out
                    closeBtSocket();
                    if(mmConnectMode != 0)  {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                    break;
                }
            }
            else {
                break;
            }
        }

        if(bluetoothService.mBtConnected)
            PclLog.d(TAG, "BtThread: Connection succeeded");

        return bluetoothService.mBtConnected;
    }

    /**
     * Runs on this thread after manageConnectedSocket() and loops until a stop request or until
     * mBtConnected is cleared. Each read of up to 8192 bytes is copied into an array of exactly
     * len bytes and put on IpTxQueue. That put() on the fair SynchronousQueue blocks until the
     * transmit queue thread polls, so reading pauses while that thread is busy.
     */
    protected void forwardData() throws InterruptedException {
        byte[] buffer = new byte[8192];       // buffer store for the stream
        int len;                              // bytes returned from read()

        // Keep listening to the InputStream while connected
        while(!checkInterruption(new InterruptedException()) && bluetoothService.mBtConnected) {
            // read
            Arrays.fill(buffer, (byte)0);
            len = -1;
            try {
                if (mmBtInStream != null)
                    len = mmBtInStream.read(buffer);
            } catch (IOException e) {
                PclLog.d(TAG, "BtThread: read IOException (stream closed)");
            }
            // -1 covers both end of stream and a read IOException, including the one caused by
            // close(). closeBtStreams() clears mBtConnected, so after the pause the loop condition
            // ends forwardData() and run() reconnects.
            if (len == -1 || checkInterruption(new InterruptedException())) {
                PclLog.d(TAG, "BtThread: read returns -1 (end stream)");

                closeBtStreams();
                manageDisconnectedSocket();

                // Throws here if the thread went idle, before the four-second pause.
                checkIdle(new InterruptedException());
                sleep(4000);

                continue;
            }

            // Example: a 5-byte read puts a 5-byte array. A zero-length read puts nothing, which
            // matters because an empty array would end IpQueueThread.
            if (len > 0) {
                IpTxQueue.put(Arrays.copyOf(buffer, len));
            }
        }
    }

    public void run() {
        PclLog.d(TAG, "BtThread: Started");

        try {
            bluetoothService.mBtAdapter.cancelDiscovery();
            checkIdle(new InterruptedException());

            mmConnectMode = readConnectMode();

            int retryCount = 0;

            // Keeps reconnecting while the adapter is enabled and the thread is not idle,
            // interrupted or stopping. Any InterruptedException from checkIdle(), sleep() or the
            // latch lands in the outer catch. On every exit, finally closes the streams and stops
            // the worker threads.
            while(!checkIdle(new InterruptedException()) && bluetoothService.mBtAdapter.isEnabled()) {

                // Polls the service once a second until it returns an address.
                while ((bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress())
                        == null && !checkIdle(new InterruptedException())) {
                    PclLog.d(TAG, "BtThread: No terminal configured!");
                    sleep(1000);
                }

                mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

                // Try to connect as the client
                if (!connect() && !checkIdle(new InterruptedException())) {
                    // wait and try again with exponential delay
                    sleep((long) (Math.pow(2, retryCount) * 1000));
                    // Delays run 1 s, 2 s, 4 s and then 8 s for every later failure, since
                    // retryCount stops at 3; a session that reaches forwardData() resets it to 0.
                    if (retryCount < 3) retryCount++;
                    continue;
                }

                // If fetching a stream fails, the fields keep their old values; forwardData()
                // treats a null input stream as end of stream, and write() skips a null output
                // stream.
                try {
                    mmBtInStream = mmBtSocket.getInputStream();
                    mmBtOutStream = mmBtSocket.getOutputStream();
                } catch (IOException io) {
                    PclLog.i(TAG, io);
                }

                // Blocks until the worker threads have counted down the latch.
                manageConnectedSocket();

                forwardData();

                retryCount = 0;
            }
        } catch (InterruptedException e) {
            PclLog.i(TAG, e);
        } finally {

            closeBtStreams();

            manageDisconnectedSocket();
        }
        PclLog.d(TAG, "BtThread: Ended");
    }

    /**
     * Called by the receive-queue thread with bytes to send. Holding the lock keeps the stream
     * from being closed in the middle of a write. The check looks at this BluetoothThread's
     * interrupt flag, not the caller's, and skips the write once stopping is set. Write errors are
     * only logged, leaving the disconnect to forwardData().
     */
    @Override
    public void write(byte[] bytes) throws InterruptedException {

        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null && !checkInterruption(new InterruptedException())) {
                try {
                    mmBtOutStream.write(bytes);
                } catch (IOException e) {
                    PclLog.d(TAG, "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

    /**
     * Order: set the stop flag, close the streams and socket so a blocked read returns, then
     * interrupt so a sleep or queue put throws; the finally block in run() then stops the worker
     * threads.
     */
    void cancel() {
        super.cancel();
        closeBtStreams();
        interrupt();
    }

    /**
     * Closes the input stream, the output stream and the socket, then clears mBtConnected; the
     * output field is nulled so write() sends nothing more.
     */
    private void closeBtStreams() {
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException io) {
                    PclLog.i(TAG, io);
                }
                mmBtOutStream = null;
            }
        }

        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * The field is left set, so repeated calls close the same stream again.
     */
    public void closeInStream() {
        synchronized (mBtSocketLock) {// use same locking mechanism as write
            if (mmBtInStream != null) {
                // make sure thread waiting in read wakes up
                try {
                    mmBtInStream.close();
                } catch (IOException io) {
                    PclLog.i(TAG, io);
                }
            }
        }
    }

    /**
     * Returns at once for null. Closes in two steps, each with its own catch, so a failure in the
     * reflective step still lets socket.close() run. Errors are logged, and an
     * InterruptedException restores the interrupt flag.
     */
    private static void cleanClose(BluetoothSocket socket) {
        if (socket == null) return;

        // bug fix
        try {
            cleanCloseFix(socket);
        } catch (Exception e) {
            checkInterruption(e);
            PclLog.e(TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
        }

        try {
            socket.close();
        } catch (Exception e) {
            checkInterruption(e);
            PclLog.e(TAG, "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    /**
     * Locks on the socket and reads its private mSocket and mPfd fields by reflection. It shuts
     * down and closes the LocalSocket, closes the descriptor, and sets each field to null
     * afterwards. A field that cannot be read is logged and skipped. An IOException from shutdown
     * or close leaves the method and is caught by the caller, which skips the descriptor step.
     */
    private static void cleanCloseFix(BluetoothSocket socket) throws IOException {
        synchronized (socket) {
            Field socketField = null;
            LocalSocket localSocket = null;
            try {
                socketField = socket.getClass().getDeclaredField("mSocket");
                socketField.setAccessible(true);
                localSocket = (LocalSocket) socketField.get(socket);
            } catch (Exception e) {
                checkInterruption(e);
                PclLog.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }

            if (localSocket != null) {
                localSocket.shutdownInput();
                localSocket.shutdownOutput();
                localSocket.close();
                try {
                    socketField.set(socket, null);
                } catch (Exception e) {
                    checkInterruption(e);
                    PclLog.e(TAG,
                            "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            Field pfdField = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfdField = socket.getClass().getDeclaredField("mPfd");
                pfdField.setAccessible(true);
                pfd = (ParcelFileDescriptor) pfdField.get(socket);
            } catch (Exception e) {
                checkInterruption(e);
                PclLog.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            if (pfd != null) {
                pfd.close();
                try {
                    pfdField.set(socket, null);
                } catch (Exception e) {
                    checkInterruption(e);
                    PclLog.e(TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    /**
     * Static and taking Exception, unlike the inherited instance method. It never throws; it only
     * sets the current thread's interrupt flag again for an InterruptedException, so callers keep
     * going and a later check or sleep notices it.
     */
    static void checkInterruption(Exception e) {
        if (e instanceof InterruptedException) {
            if (!currentThread().isInterrupted()) {
                //restore interrupt
                currentThread().interrupt();
            }
        }
    }

    /**
     * The flag makes repeated calls harmless until connect() clears it for a new socket.
     */
    private void closeBtSocket() {
        synchronized (mBtSocketLock) {// same locking as write
            if (mmBtSocket != null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }

}
