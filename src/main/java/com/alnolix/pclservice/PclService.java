package com.alnolix.pclservice;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclNativeLinker;
import com.alnolix.pclutilities.PclUtilities;

/**
 * Links the app to the activated terminal (companion) over Bluetooth, USB or IP. The native PCL
 * stack takes the link from IpThread's local socket, carries the dynamic bridges to local TCP
 * servers and tells the link's state, which is broadcast as STATE_CHANGED to this app.
 */
public class PclService extends BluetoothService implements IPclService {
    private static final String TAG = "PCLSERVICELIB_2.21.01";
    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    private static final String PAIRING_FILE = "pairing_addr.txt";

    private final IBinder mBinder = new LocalBinder();
    private ComDriverThread mLinkThread = null;
    private SendConnectIpTerminals mConnectRequests = null;

    public class LocalBinder extends Binder implements PclBinder {
        @Override
        public PclService getService() {
            return PclService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PclNativeLinker.load(this, "pclservice");
        mBtAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        mPclUtil = new PclUtilities(this, getPackageName(), PAIRING_FILE);
        startPcl();
    }

    /**
     * The extras PACKAGE_NAME and FILE_NAME name the pairing file; the link to its companion starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("FILE_NAME") != null) {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            mPclUtil = new PclUtilities(this, packageName != null ? packageName : getPackageName(),
                    intent.getStringExtra("FILE_NAME"));
        }
        connectPcl();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnectPcl();
        stopPcl();
        super.onDestroy();
    }

    /**
     * Starts the link to the activated companion: a Bluetooth address, an IP terminal (which is sent
     * connect requests), or else a USB companion. False when none is activated. The link threads'
     * handlers need a looper: off a looper thread, they are built on the service's main thread.
     */
    public synchronized boolean connectPcl() {
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(this::connectPcl);
            return !mPclUtil.getActivatedCompanion().isEmpty();
        }
        if (mLinkThread != null || mConnectRequests != null) {
            return true;
        }
        String companion = mPclUtil.getActivatedCompanion();
        PclLog.d(TAG, "connectPcl: %s", companion);
        if (getBluetoothAddress() != null) {
            mLinkThread = new BluetoothThread(this);
        } else if (!mPclUtil.getIPTerminals().isEmpty()) {
            PclUtilities.IpTerminal terminal = mPclUtil.getIPTerminals().iterator().next();
            mConnectRequests = new SendConnectIpTerminals(this, mPclUtil, terminal.getName(), terminal.getIp(),
                    terminal.getMac(), terminal.isSsl());
            mConnectRequests.start();
            return true;
        } else if (!companion.isEmpty()) {
            mLinkThread = new UsbThread(this);
        } else {
            return false;
        }
        mLinkThread.start();
        return true;
    }

    public synchronized void disconnectPcl() {
        PclLog.d(TAG, "disconnectPcl");
        if (mConnectRequests != null) {
            mConnectRequests.cancel();
            mConnectRequests = null;
        }
        if (mLinkThread != null) {
            mLinkThread.cancel();
            mLinkThread = null;
        }
    }

    /**
     * Called by the PCL stack when the terminal's link comes up or goes down.
     */
    void onPclStateChanged(boolean connected) {
        PclLog.i(TAG, "PCL state connected %b", connected);
        SendConnectIpTerminals connectRequests = mConnectRequests;
        if (connectRequests != null) {
            connectRequests.setPclIsConnected(connected);
        }
        sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName())
                .putExtra("state", connected ? "CONNECTED" : "DISCONNECTED"));
    }

    // The PCL stack
    private native boolean startPcl();

    private native void stopPcl();

    @Override
    public native boolean addDynamicBridge(int port, int direction);

    // The terminal's TMS parameters and its update from the TMS server they name; resp[0] is 0 when done
    public native boolean tmsReadParam(TmsParam param, byte[] resp);

    public native boolean tmsWriteParam(TmsParam param, byte[] resp);

    public native boolean doUpdate(byte[] resp);

    public native boolean doUpdate(long timeout, byte[] resp);

    public native boolean doUpdate(TmsParam param, long timeout, byte[] resp);
}
