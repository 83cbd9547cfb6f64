package com.alnolix.pclservice;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclNativeLinker;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

/**
 * Links the app to the activated terminal (companion) over Bluetooth, USB or IP. The native PCL
 * stack takes the link from IpThread's local socket, carries the dynamic bridges to local TCP
 * servers and tells the link's state, which is broadcast as STATE_CHANGED to this app. An IP
 * terminal, sent connect requests, connects to the stack's TERMINAL_PORT, or, when it asks for SSL,
 * to SSL_PORT, where the SSL bridge relays it to TERMINAL_PORT.
 */
public class PclService extends BluetoothService implements IPclService {
    private static final String TAG = "PCLSERVICELIB_2.21.01";
    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    private static final String PAIRING_FILE = "pairing_addr.txt";
    static final int TERMINAL_PORT = 5188;
    static final int SSL_PORT = 5189;

    private final IBinder mBinder = new LocalBinder();
    private ComDriverThread mLinkThread = null;
    private SendConnectIpTerminals mConnectRequests = null;
    private SslServerThread mSslBridge = null;
    private SslObject mKeyStore = null;
    private SslObject mTrustStore = null;

    private final BroadcastReceiver mUsbDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once so the type check and the cast see the same thread, even if disconnectPcl
            // clears the field in between.
            ComDriverThread link = mLinkThread;
            if (link instanceof UsbThread) {
                ((UsbThread) link).onUsbDeviceDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }
        }
    };

    public class LocalBinder extends Binder implements PclBinder {
        @Override
        public PclService getService() {
            return PclService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before startPcl() below, because startPcl is native and needs this library.
        PclNativeLinker.load(this, "pclservice");
        mBtAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // This app's own pairing file, until an extra FILE_NAME in onStartCommand replaces it.
        mPclUtil = new PclUtilities(this, getPackageName(), PAIRING_FILE);
        startPcl();
    }

    /**
     * The extras PACKAGE_NAME and FILE_NAME name the pairing file; the link to its companion starts.
     * For an IP terminal that asks for SSL, SSL_KEY_STORE (with SSL_KEY_STORE_PASSWORD) names the
     * bridge's PKCS12 key store and SSL_TRUST_STORE the root certificates of mutual authentication,
     * files of the same package.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            if (packageName == null) {
                packageName = getPackageName();
            }
            // Without FILE_NAME the earlier pairing file stays, even when PACKAGE_NAME names
            // another package.
            if (intent.getStringExtra("FILE_NAME") != null) {
                mPclUtil = new PclUtilities(this, packageName, intent.getStringExtra("FILE_NAME"));
            }
            // The stores are only kept here. A link that is already up keeps its bridge, because
            // connectPcl returns early while a link exists.
            if (intent.getStringExtra("SSL_KEY_STORE") != null) {
                mKeyStore = new SslObject(null, packageName, intent.getStringExtra("SSL_KEY_STORE"),
                        intent.getStringExtra("SSL_KEY_STORE_PASSWORD"));
                String trustStore = intent.getStringExtra("SSL_TRUST_STORE");
                // A key store without SSL_TRUST_STORE clears any earlier trust store.
                mTrustStore = trustStore != null ? new SslObject(null, packageName, trustStore, null) : null;
            }
        }
        connectPcl();
        // After the process is killed the service is not recreated; a client must start it again.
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
        // The answer here only says whether a companion is activated. The real attempt runs later
        // on the main thread, and its result is lost.
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(this::connectPcl);
            return !mPclUtil.getActivatedCompanion().isEmpty();
        }
        // A second call never starts a second link, even if the activated companion changed; call
        // disconnectPcl first.
        if (mLinkThread != null || mConnectRequests != null) {
            return true;
        }
        String companion = mPclUtil.getActivatedCompanion();
        PclLog.d(TAG, "connectPcl: %s", companion);
        // The order matters: a Bluetooth address wins, then an IP entry, and any other non-empty
        // name is taken as USB.
        if (getBluetoothAddress() != null) {
            mLinkThread = new BluetoothThread(this);
        } else if (!mPclUtil.getIPTerminals().isEmpty()) {
            // getIPTerminals holds at most one entry, the activated one.
            PclUtilities.IpTerminal terminal = mPclUtil.getIPTerminals().iterator().next();
            mConnectRequests = new SendConnectIpTerminals(this, mPclUtil, terminal.getName(), terminal.getIp(),
                    terminal.getMac(), terminal.isSsl());
            mConnectRequests.start();
            if (terminal.isSsl()) {
                mSslBridge = new SslServerThread(this, mKeyStore, SSL_PORT, TERMINAL_PORT, mTrustStore);
                mSslBridge.start();
            }
            // The IP path returns here, so mLinkThread stays null and only mConnectRequests marks
            // the link as up.
            return true;
        } else if (!companion.isEmpty()) {
            mLinkThread = new UsbThread(this);
            // Registered only on this path. disconnectPcl unregisters only when the link is a
            // UsbThread, because unregistering a receiver that is not registered throws.
            registerReceiver(mUsbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
                    RECEIVER_NOT_EXPORTED);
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
        if (mSslBridge != null) {
            mSslBridge.setSocketRunning(false);
            mSslBridge = null;
        }
        // This must come before mLinkThread is cleared, because the check depends on its type.
        if (mLinkThread instanceof UsbThread) {
            unregisterReceiver(mUsbDetachedReceiver);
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
        // Read once into a local, because disconnectPcl may null the field meanwhile; this method
        // is not synchronized.
        SendConnectIpTerminals connectRequests = mConnectRequests;
        if (connectRequests != null) {
            connectRequests.setPclIsConnected(connected);
        }
        // setPackage limits the broadcast to receivers in this app.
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
