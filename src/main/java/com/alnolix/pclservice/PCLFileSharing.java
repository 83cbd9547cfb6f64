package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Main class of this API<br>
 * PCLFileSharing provides a way to communicate with a Telium Manager
 * service and so, manage file on the terminal of the current config.
 * This class allows to start and stop a service to manage files.
 *
 * <ul>
 *  <li>
 *      Use {@link #start(Integer, Boolean, PCLFileSharingOnStart)} to start service in the specified
 *      communication configuration.
 *  </li>
 *  <li>
 *      Use {@link #stop(Boolean, PCLFileSharingOnStop)} to stop the service with or without installing
 *      the updates.
 *  </li>
 *  <li>
 *      This class have a status to indicate current status of the service.
 *  </li>
 * </ul>
 */

public class PCLFileSharing {

    private PclService mPclService = null;
    private TmsParam mTmsSaveParameters = null;

    private final Object syncPclStateLock = new Object();
    private boolean syncPclState = false;
    private boolean mBound = false;

    // Temp Service connection for LLt
    private Context mContext = null;
    PclUtilities mPclUtil;
    private BroadcastReceiver mUsbReceiver = null;

    private static final String TAG = "PCL_FILE_SHARING";
    public static final String NTPT3_EVENT_INTENT = "com.alnolix.pclservice.intent.action.NTPT3";
    public static final String NTPT3_EVENT_ERROR_EXTRA = "ERROR";
    public static final String NTPT3_EVENT_END_EXTRA = "END";
    private static final int ECHODELAY = 5000;

    public enum Ntpt3Error{
        NTPT3_OK(0),
        NTPT3_ERROR_TIMEOUT(-10006),
        NTPT3_ERROR_PROTOCOL(-10007);

        int mCode;

        Ntpt3Error(int code){
            this.mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Linear lookup by numeric code. Returns null when no constant matches.
         */
        public static Ntpt3Error valueOf(int code){
            for(Ntpt3Error e : Ntpt3Error.values()){
                if (code == e.getCode()){
                    return e;
                }
            }
            return null;
        }
    }

    // Class to handle service connection
    class PclServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service's instance
            PclBinder binder = (PclBinder) service;
            mPclService = binder.getService();

            PclLog.d(TAG, "onServiceConnected");
            synchronized (syncPclStateLock) {
                syncPclState = true;
                syncPclStateLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPclService = null;
            PclLog.d(TAG, "onServiceDisconnected");
        }
    };

    private PclServiceConnection mServiceConnection;


    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public void init(Context context) {
        // Stub method
    }

    /**
     * PCLFileSharing current status : disconnected, connecting, connected, disconnecting
     */
    enum ServerState {
        disconnected,
        connecting,
        connected,
        disconnecting,
    }

    /**
     * PCLFileSharing start callback
     */
    public interface PCLFileSharingOnStart {
        void onStart(PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing stop callback
     */
    public interface PCLFileSharingOnStop {
        void onStop(PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing upload callback for single File
     */
    public interface PCLFileSharingOnUpload {
        void onUpload(PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing upload callback for Files list
     */
    public interface PCLFileSharingOnUploads {
        void onUpload(Integer success, Integer total, PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing download callback
     */
    public interface PCLFileSharingOnDownload {
        void onDownload(PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing list callback
     */
    public interface PCLFileSharingOnList {
        void onList(TeliumFile[] files);
    }

    /**
     * PCLFileSharing delete callback
     */
    public interface PCLFileSharingOnDelete {
        void onDelete(PCLFileSharingResult result);
    }

    /**
     * PCLFileSharing directive callback
     */
    public interface PCLFileSharingOnResult {
        void onResult(PCLFileSharingResult result);
    }

    private PCLFileSharing() {}

    private static class Holder {
        /**
         * Lazy holder idiom: the singleton is created on first getSharedInstance call, and class
         * initialisation makes that thread-safe.
         */
        private static final PCLFileSharing pclFileSharing = new PCLFileSharing();
    }

    /**
     * Get singleton {@link PCLFileSharing}
     *
     * @return the instance of the File Sharing
     */
    public static PCLFileSharing getSharedInstance() {
        return Holder.pclFileSharing;
    }

    private void initPclService(Context context) {
        if (!mBound) {
            PclLog.d(TAG, "initPclService");
            mServiceConnection = new PclServiceConnection();
            // Bind to LocalService
            Intent intent = new Intent(context, PclService.class);
            // mBound is true only when bindService succeeded. If it fails, the caller's wait loop
            // keeps polling because onServiceConnected never fires.
            mBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void releasePclService() {
        if(mBound) {
            PclLog.d(TAG, "releaseService");
            // mContext must still be the context that was bound. shutdown clears it only after
            // calling this method.
            mContext.unbindService(mServiceConnection);
            mBound = false;
            // Unbinding calls no onServiceDisconnected: forgotten here, so a new start binds again.
            mPclService = null;
        }
    }

    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     */
    public void start(Integer port, Boolean isNotNetwork, final PCLFileSharingOnStart callback) {
        start(port, isNotNetwork, false, callback);
    }

    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     */
    public void start(Integer port, Boolean isNotNetwork, Boolean noResume, final PCLFileSharingOnStart callback) {
        PclLog.v(TAG, "start");
        ServerState state = currentState();
        // While a start is in progress the call returns without starting anything and never
        // invokes the callback.
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
        }
        else if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");
            // Posted to the main Looper, so a thread without a Looper may call this too.
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (callback != null) callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
            }});
        }
        else {
            TmsParam param;
            if (isNotNetwork){
                param = new TmsParam("1.1.1.1", String.valueOf(port), null, "", NetworkType.PCL.ordinal());
            }
            else {
                // getIPAddress returns "" when no non-loopback IPv4 address exists. The server
                // still starts with that target.
                param = new TmsParam(getIPAddress(true), String.valueOf(port), null, "", NetworkType.WIFI.ordinal());
            }
            mTmsSaveParameters = null;
            PclLog.d(TAG, "Starting server at %s:%s", param.getTarget(), param.getPort());
            new StartTask(param, isNotNetwork, !noResume, callback).start();
        }
    }

    /**
     * Start the File Sharing Server in LLT Mode
     *
     * @param context Android context
     * @param fileName name of the pairing file
     */
    public void startAsLLTMode(Context context, String fileName, final PCLFileSharingOnStart callback) {
        startAsLLTMode(context, fileName, false, callback);
    }


    /**
     * Start the File Sharing Server in LLT Mode
     *
     * @param context Android context
     * @param fileName name of the pairing file
     */
    public void startAsLLTMode(Context context, String fileName, Boolean noResume, final PCLFileSharingOnStart callback) {
        PclLog.v(TAG, "startAsLLTMode");
        ServerState state = currentState();
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
        }
        else if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
                }
            });
        } else {
            // The first context given is kept until shutdown, and later calls ignore their context
            // argument.
            if ( mContext == null ) {
                mContext = context;
            }
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    if (mPclService == null) {
                        initPclService(mContext);
                        try {
                            // Polls with a 100 ms timeout instead of waiting once.
                            // onServiceConnected may set the flag before this thread reaches
                            // wait(), and the timeout keeps the loop from blocking forever on a
                            // notify that was already sent.
                            while (syncPclState == false) {
                                synchronized (syncPclStateLock) {
                                    syncPclStateLock.wait(100);
                                }
                            }
                            // Resetting the flag lets the next bind wait again for its own
                            // onServiceConnected instead of seeing a stale true.
                            syncPclState = false;
                        } catch (InterruptedException e) {
                            syncPclState = false;
                            PclLog.w(TAG, "start InterruptedException");
                            return;
                        }
                    }

                    if (mContext != null) {
                        PclLog.d(TAG, "Starting File Sharing Server as LLT mode");

                        UsbManager usbmanager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        if (usbmanager == null) {
                            if (callback != null) {
                                callback.onStart(PCLFileSharingResult.PCLFileSharingResultInternalResourceError);
                            }
                            return;
                        }
                        PclLog.d(TAG, String.valueOf(usbmanager));
                        // Init PclUtilities
                        mPclUtil = new PclUtilities(mContext, mContext.getApplicationInfo().packageName, fileName);
                        // Registers the receiver only once. stop and shutdown unregister it and
                        // set it back to null, so a later start registers it again.
                        if (mUsbReceiver == null) {
                            // Init USBReceiver
                            String usbPermission = mContext.getApplicationContext().getPackageName() + ".USB_PERMISSION";
                            IntentFilter filter = new IntentFilter(usbPermission);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                            mUsbReceiver = new UsbReceiver(usbmanager, mPclUtil, callback);
                            // Not exported: the permission answer comes through this app's own
                            // PendingIntent, and Android 14 refuses a receiver of an app action
                            // without this flag.
                            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        }

                        // Activates the LLT companion only when another one is active, so an
                        // already active LLT link is not torn down again.
                        if (!mPclUtil.getActivatedCompanion().equals("LLT")){
                            mPclUtil.new UsbCompanion(null, "LLT").activate();
                        }

                        Set<UsbDevice> connectedDevices = mPclUtil.getUsbDevices();
                        if ( connectedDevices != null && !connectedDevices.isEmpty() ) {
                            // Only the first device in the set is checked for permission. The
                            // UsbReceiver handles any others when their attach or permission
                            // broadcast arrives.
                            UsbDevice device = connectedDevices.iterator().next();
                            try {
                                if (!usbmanager.hasPermission(device)) {
                                    String usbPermission = mContext.getApplicationInfo().packageName + ".USB_PERMISSION";
                                    Intent permissionIntent = new Intent(usbPermission).setPackage(mContext.getPackageName());
                                    // FLAG_MUTABLE, so the system can add the device and the
                                    // answer; a mutable PendingIntent needs an explicit intent. The
                                    // request result comes back as the package-scoped
                                    // USB_PERMISSION broadcast that the UsbReceiver filters on.
                                    usbmanager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, permissionIntent, PendingIntent.FLAG_MUTABLE));
                                }
                            } catch (NullPointerException e) {
                                PclLog.e(TAG, e);
                            }
                        }
                        // Disconnect before connect so the PCL link restarts with the LLT
                        // companion that was just activated above. This dereferences mPclService,
                        // which is only non-null once the bind wait has finished.
                        mPclService.disconnectPcl();
                        mPclService.connectPcl();


                        NetworkType networkType = NetworkType.PCL;
                        TmsParam param = new TmsParam("1.1.1.1", "6000", null, "", networkType.ordinal());
                        mTmsSaveParameters = null;
                        new StartTask(param, true, !noResume, callback).start();

                    }
                }
            });
            t.start();
        }
    }

    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     */
    public void startAndLaunchDoUpdate(Context context, String fileName, int port, final PCLFileSharingOnStart callback) {
        startAndLaunchDoUpdate(context, fileName, port, false, callback, 0);
    }

    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     */
    public void startAndLaunchDoUpdate(Context context, String fileName, int port, Boolean noResume, final PCLFileSharingOnStart callback) {
        startAndLaunchDoUpdate(context, fileName, port, noResume, callback, 0);
    }

    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     */
    public void startAndLaunchDoUpdate(Context context, String fileName, int port, final PCLFileSharingOnStart callback, long timeout) {
        startAndLaunchDoUpdate(context, fileName, port, false, callback, timeout);
    }
    /**
     * Start the File Sharing Server
     *
     * @param port specific port
     * @param timeout timeout
     */
    public void startAndLaunchDoUpdate(Context context, String fileName, int port, Boolean noResume, final PCLFileSharingOnStart callback, long timeout) {
        PclLog.v(TAG, "startAndLaunchDoUpdate");
        ServerState state = currentState();
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
        }
        else if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (callback != null) callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
            }});
        }
        else {
            if ( mContext == null ) {
                mContext = context;
            }
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    if (mPclService == null) {
                        initPclService(mContext);
                        try {
                            // Same bounded polling as in startAsLLTMode: a notify that came before
                            // the wait is caught by the 100 ms recheck.
                            while (syncPclState == false) {
                                synchronized (syncPclStateLock) {
                                    syncPclStateLock.wait(100);
                                }
                            }
                            syncPclState = false;
                        } catch (InterruptedException e) {
                            syncPclState = false;
                            PclLog.w(TAG, "start InterruptedException");
                            return;
                        }
                    }

                    if (mContext != null) {
                        // Init PclUtilities
                        mPclUtil = new PclUtilities(mContext, mContext.getApplicationInfo().packageName, fileName);
                        String lastCompanion = mPclUtil.getActivatedCompanion();
                        TmsParam param = null;
                        byte[] resp = new byte[4];
                        boolean isNotNetwork = true;
                        mTmsSaveParameters = new TmsParam();
                        // Saves the terminal's current TMS parameters so StopTask can write them
                        // back after the update when the version is below 0x10000.
                        mPclService.tmsReadParam(mTmsSaveParameters, resp);
                        if (!lastCompanion.isEmpty() && lastCompanion.split("_").length > 2) {
                            param = new TmsParam(getIPAddress(true), String.valueOf(port), null, "", NetworkType.WIFI.ordinal());
                            isNotNetwork = false;
                        } else {
                            param = new TmsParam("1.1.1.1", String.valueOf(port), null, "", NetworkType.PCL.ordinal());
                        }
                        PclLog.d(TAG, "Starting server at %s:%s", param.getTarget(), param.getPort());

                        // Versions below 0x10000 get the new parameters written up front. Newer
                        // versions receive them directly through doUpdate(param, …) in
                        // DoUpdateTask.
                        if (mTmsSaveParameters.getVersion() < TmsParam.TMS_PARAM_READ_VERSION_010000) {
                            mPclService.tmsWriteParam(param, resp);
                        }

                        // StartTask and DoUpdateTask start together on separate threads. Nothing
                        // orders the server start before doUpdate.
                        new StartTask(param, isNotNetwork, !noResume, callback).start();
                        new DoUpdateTask(param, timeout).start();
                    }
                }
            });
            t.start();
        }
    }

    public void stop(final PCLFileSharingOnStop callback) {
        stop(true, callback);
    }
    /**
     * Stop File Sharing server
     *
     * @param forceInstall whether the server launches the install when stopping
     */
    public void stop(final Boolean forceInstall, final PCLFileSharingOnStop callback) {
        PclLog.v(TAG, "stop");
        ServerState state = currentState();
        if ( mUsbReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }

        // The USB receiver is unregistered before the state check, so it is dropped even when stop
        // does nothing else.
        if (state == ServerState.disconnecting) {
            PclLog.d(TAG, "stop disconnection in progress, wait...");
        }
        else if (state == ServerState.disconnected) {
            PclLog.w(TAG, "stop already disconnected");
            // A start whose server failed to start leaves the service bound; one still waiting
            // for its service (none connected yet) is left alone.
            if (mPclService != null) releasePclService();
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (callback != null) callback.onStop(PCLFileSharingResult.PCLFileSharingResultOk);
            }});
        }
        else {
            new StopTask(forceInstall, callback).start();
        }
    }

    /**
     * Do the same as stop, except without callback and waiting for server stopped
     */
    public void shutdown() {
        PclLog.v(TAG, "shutdown");
        ServerState state = currentState();
        if ( mUsbReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }

        // Shutdown stops the server only while connecting or connected. It unbinds and clears
        // mContext with no callback and without restoring TMS parameters; while disconnected it
        // releases what a start whose server failed left, once its service is connected.
        if (state == ServerState.connecting || state == ServerState.connected) {
            NTPT3StopEcho();
            NTPT3Shutdown();
            releasePclService();
            mContext = null;
        }
        else if (state == ServerState.disconnected && mPclService != null) {
            releasePclService();
            mContext = null;
        }
    }

    /**
     * Upload the input File to the Telium
     *
     * @param localFile The local input File to send
     * @param toDirectory The Telium path where the file will be placed
     * @param callback callback to be triggered when the upload is done
     */
    public void upload(File localFile, String toDirectory, final PCLFileSharingOnUpload callback) {
        upload(localFile, toDirectory, false, callback);
    }

    /**
     * Upload the input File to the Telium
     *
     * @param localFile The local input File to send
     * @param toDirectory The Telium path where the file will be placed
     * @param compressed whether the file is sent compressed
     * @param callback callback to be triggered when the upload is done
     */
    public void upload(File localFile, String toDirectory, boolean compressed, final PCLFileSharingOnUpload callback) {
        PclLog.v(TAG, "upload");
        if (isStarted()) {
            new SendTask(localFile, toDirectory, compressed, callback).start();
        }
        else {
            PclLog.w(TAG, "upload error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onUpload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                }
            });
            t.start();
        }
    }

    /**
     * Upload the input Files list to the Telium
     *
     * @param localFiles The list of local files to send
     * @param toDirectory The Telium path where the files will be placed
     * @param callback callback to be triggered when the upload is done
     */
    public void upload(List<File> localFiles, String toDirectory, final PCLFileSharingOnUploads callback) {
        upload(localFiles, toDirectory, false, callback);
    }

    /**
     * Upload the input Files list to the Telium
     *
     * @param localFiles The list of local files to send
     * @param toDirectory The Telium path where the files will be placed
     * @param compressed whether the files are sent compressed
     * @param callback callback to be triggered when the upload is done
     */
    public void upload(List<File> localFiles, String toDirectory, boolean compressed, final PCLFileSharingOnUploads callback) {
        PclLog.v(TAG, "upload");
        if (isStarted()) {
            new SendMultipleTask(localFiles, toDirectory, compressed, callback).start();
        }
        else {
            PclLog.w(TAG, "upload error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onUpload(0, 0, PCLFileSharingResult.PCLFileSharingResultConnectionError);
                }
            });
            t.start();
        }
    }
    /**
     * List File present in the Telium
     *
     * @param path The Telium path where the files are research
     * @param callback callback to be triggered when the listing method is done
     */
    public void list(String path, final PCLFileSharingOnList callback) {
        PclLog.v(TAG, "list");
        if (isStarted()) {
            new ListTask(path, callback).start();
        }
        else {
            PclLog.w(TAG, "list error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // When not connected, the list callback gets an empty array. A successful
                    // ListTask can still deliver null if the native list returned null.
                    if (callback != null) callback.onList(new TeliumFile[]{});
                }
            });
            t.start();
        }
    }

    /**
     * Download the file indicate by the input path and store to the directory local path
     *
     * @param fromTelium The Telium path which indicate the file to download
     * @param toLocal The local directory path to place the downloaded file
     * @param callback callback to be triggered when the download is done
     */
    public void download(String fromTelium, String toLocal, final PCLFileSharingOnDownload callback) {
        PclLog.v(TAG, "download");
        if (isStarted()) {
            new DownloadTask(fromTelium, toLocal, callback).start();
        }
        else {
            PclLog.w(TAG, "download error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDownload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                }
            });
            t.start();
        }
    }
    /**
     * Delete the file indicate by the input path
     *
     * @param path The Telium file path which indicate the file to delete
     * @param callback callback to be triggered when the deletion is done
     */
    public void delete(String path, final PCLFileSharingOnDelete callback) {
        PclLog.v(TAG, "delete");
        if (isStarted()) {
            new DeleteFileTask(path, callback).start();
        }
        else {
            PclLog.w(TAG, "delete error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                }
            });
            t.start();
        }
    }

    /**
     * delete the package indicate by the input path
     *
     * @param path The Telium file path which indicate the package to delete
     * @param callback callback to be triggered when the deletion is done
     */
    public void deletePackage(String path, final PCLFileSharingOnDelete callback) {
        PclLog.v(TAG, "deletePackage");
        if (isStarted()) {
            new DeletePackageTask(path, callback).start();
        }
        else {
            PclLog.w(TAG, "deletePackage error not connected to server");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                }
            });
            t.start();
        }
    }

    /**
     * Restart file management
     *
     * @param callback callback to be triggered when the restart is done
     */
    public void restartSession(final PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "restart");
        if (isStarted()) {
            new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerRestart();
                }
            }, callback).start();
        }
        else {
            PclLog.w(TAG, "restart error not connected to server");
            // Unlike upload, list and the other transfer calls, the connection error here is
            // delivered synchronously on the caller's thread.
            if (callback != null) callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
        }
    }

    /**
     * Commit file management
     *
     * @param callback callback to be triggered when the commit is done
     */
    public void commitSession(final PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "commit");
        if (isStarted()) {
            new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerCommit();
                }
            }, callback).start();
        }
        else {
            PclLog.w(TAG, "commit error not connected to server");
            if (callback != null) callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
        }
    }

    /**
     * Install offline
     *
     * @param callback callback to be triggered when the install is done
     */
    public void installOffline(final PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "installOffline");
        if (isStarted()) {
            new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerInstallOffline();
                }
            }, callback).start();
        }
        else {
            PclLog.w(TAG, "commit error not connected to server");
            if (callback != null) callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
        }
    }

    /**
     * Suspend current file management without closing communication
     *
     * @param callback callback to be triggered when the suspension is done
     */
    public void suspendSession(final PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "suspendSession");
        if (isStarted()) {
            new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    int intCode = NTPT3ServerSuspend();
                    // A refused suspend is reported as Ok, so a session that is already suspended
                    // counts as success.
                    if (intCode == PCLFileSharingResult.PCLFileSharingResultRefusedError.getValue())
                        return PCLFileSharingResult.PCLFileSharingResultOk.getValue();
                    else
                        return intCode;
                }
            }, callback).start();
        }
        else {
            PclLog.w(TAG, "suspend error not connected to server");
            if (callback != null) callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
        }
    }

    /**
     * Cancel current file management without closing communication
     *
     * @param callback callback to be triggered when the cancellation is done
     */
    public void cancelSession(final PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "cancel");
        if (isStarted()) {
            new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    // Suspends before cancelling, and ignores the suspend result. A refused cancel
                    // is also mapped to Ok.
                    NTPT3ServerSuspend();
                    int intCode = NTPT3ServerCancel();
                    if (intCode == PCLFileSharingResult.PCLFileSharingResultRefusedError.getValue())
                        return PCLFileSharingResult.PCLFileSharingResultOk.getValue();
                    else
                        return intCode;
                }
            }, callback).start();
        }
        else {
            PclLog.w(TAG, "cancel error not connected to server");
            if (callback != null) callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
        }
    }

    void ntpt3EventError(int iCodeError){
        PclLog.w(TAG, "NTPT3 error: " + iCodeError);
        PCLFileSharing pclFileSharing = getSharedInstance();
        // Copies the singleton's context into this instance. On the singleton itself this
        // assignment changes nothing.
        mContext = pclFileSharing.mContext;
        // An unknown code maps to null, and the broadcast then carries a null ERROR extra.
        Ntpt3Error ntpt3Error = Ntpt3Error.valueOf(iCodeError);
        notifyEvent(mContext,NTPT3_EVENT_ERROR_EXTRA,ntpt3Error);
    }

    void notifyEvent(Context context, String key, Serializable value){
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(NTPT3_EVENT_INTENT);
            intent.putExtra(key,value);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Get the File Sharing status
     *
     * @return true is the File Sharing server is started, false otherwise
     */
    public boolean isStarted() {
        // Native state 2 matches ServerState.connected in currentState.
        return NTPT3ServerState() == 2; // ServerState.connected
    }

    /**
     * Get the current State of File Sharing server
     *
     * @return the current status of the File Sharing ({@link com.alnolix.pclservice.PCLFileSharing.ServerState}) server
     */
    public ServerState currentState() {
        int intState = NTPT3ServerState();
        if (intState==0) {
            return ServerState.disconnected;
        } else if (intState==1) {
            return ServerState.connecting;
        } else if (intState==2) {
            return ServerState.connected;
        } else if (intState==3) {
            return ServerState.disconnecting;
        } else {
            // Any unknown native state is treated as disconnected, so start will try to start the
            // server again.
            return ServerState.disconnected;
        }
    }

    static {
        // Loads the native library that backs every NTPT3 method when the class is initialised.
        // Any use of the class fails if it cannot load.
        System.loadLibrary("ntpt3");
    }

    //JNI functions
    private native int
    NTPT3StartServer(int port, boolean isNotNetwork, boolean manual);

    private native int
    NTPT3StopServer(boolean byPass);

    private native int
    NTPT3Shutdown();

    private native int
    NTPT3ServerRestart();

    private native int
    NTPT3ServerCommit();

    private native int
    NTPT3ServerInstallOffline();

    private native int
    NTPT3ServerSuspend();

    private native int
    NTPT3ServerCancel();

    private native int
    NTPT3StartEcho(int iEchoTransportDelay);

    private native int
    NTPT3StopEcho();

    private native int
    NTPT3ServerState();

    private native int
    NTPT3SendFileToTelium(String local, String telium, boolean compressed);

    private native TeliumFile[]
    NTPT3GetFileListFromTelium(String path);

    private native int
    NTPT3GetFileFromTelium(String telium, String local);

    private native int
    NTPT3DeleteFileFromTelium(String path);

    private native int
    NTPT3DeletePackageFromTelium(String path);


    /**
     * Start file management task
     */
    private class StartTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private Boolean isNotNetwork;
        private Boolean resume;
        private PCLFileSharingOnStart callback;
        private TmsParam tmsParam;

        public StartTask(TmsParam tmsParam, Boolean isNotNetwork, Boolean resume, final PCLFileSharingOnStart callback) {
            super();
            this.isNotNetwork = isNotNetwork;
            this.resume = resume;
            this.callback = callback;
            this.tmsParam = tmsParam;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = 0;
            String portStr = tmsParam.getPort();
            if(portStr != null){
                // parseInt throws NumberFormatException on a non-numeric port. That is not caught
                // here, and the callback is never called.
                int port = Integer.parseInt(portStr);
                result = NTPT3StartServer(port, isNotNetwork, resume);
            }else{
                result = PCLFileSharingResult.PCLFileSharingResultInvalidParameterError.getValue();
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // The echo keep-alive starts only after a successful start, 0 meaning OK. Its delay is
            // ECHODELAY, 5000.
            if (result == 0) {
                NTPT3StartEcho(ECHODELAY);
            }
            if (callback != null) callback.onStart(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Stop file management task
     */
    private class StopTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnStop callback;
        private boolean install;

        public StopTask(boolean install, final PCLFileSharingOnStop callback) {
            super();
            this.install = install;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            Integer result = NTPT3StopServer(install);

            // Restores the parameters saved by startAndLaunchDoUpdate only for versions below
            // 0x10000. mTmsSaveParameters is null after plain start or startAsLLTMode, so nothing
            // is written in those cases.
            if (mTmsSaveParameters != null &&
                    mTmsSaveParameters.getVersion() < TmsParam.TMS_PARAM_READ_VERSION_010000 &&
                    mPclService != null) {
                byte[] resp = new byte[4];
                mPclService.tmsWriteParam(mTmsSaveParameters, resp);
            }

            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Unbinds on the main thread after the native stop, so the service stays bound while
            // the stop and the parameter write run.
            releasePclService();
            if (callback != null) callback.onStop(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Send file management task
     */
    private class SendTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnUpload callback;
        private File file;
        private String toDirectory;
        private boolean compressed;

        public SendTask(File file, String toDirectory, boolean compressed, final PCLFileSharingOnUpload callback) {
            super();
            this.file = file;
            this.toDirectory = toDirectory;
            this.callback = callback;
            this.compressed = compressed;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each transfer task stops the echo before using the native link and restarts it in
            // onPostExecute, so echo traffic does not interleave with the transfer.
            NTPT3StopEcho();
            return NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory, compressed);
        }
        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) callback.onUpload(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Send multiple files management task
     */
    private class SendMultipleTask extends PCLFileSharingTask<Void, Integer, Boolean> {
        private PCLFileSharingOnUploads callback;
        private List<File> files;
        private String toDirectory;
        private Integer sent = 0, total, result = 0;
        private boolean compressed;

        public SendMultipleTask(List<File> files, String toDirectory, boolean compressed, final PCLFileSharingOnUploads callback) {
            super();
            this.files = files;
            this.toDirectory = toDirectory;
            this.callback = callback;
            this.total = files.size();
            this.compressed = compressed;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            NTPT3StopEcho();
            for (File file : files) {
                // Stops at the first file whose native send returns non-zero. That code stays in
                // result and is what onPostExecute reports, so later files are never attempted.
                if ((result = NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory, compressed)) == 0) {
                    // The cancel check runs only after a successful send. An interrupt cannot
                    // abort a transfer already in progress, only skip the files after it.
                    if ( isCancelled() ) {
                        return false;
                    }
                    sent++;
                    // The count of files sent so far travels with the progress: sent itself moves
                    // on while the main thread gets to it.
                    publishProgress(sent);
                } else {
                    return false;
                }
            }
            return true;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) throws InterruptedException {
            super.onProgressUpdate(progress);
            // The per-file callback only fires while the count is below total, so the final
            // file's report comes from onPostExecute alone and is not sent twice. Progress follows
            // a successful send only, so its result is Ok.
            if (callback != null && progress[0] < total) callback.onUpload(progress[0], total, PCLFileSharingResult.PCLFileSharingResultOk);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            NTPT3StartEcho(ECHODELAY);
            // Reports this.result, the last native code, not the Boolean parameter. An empty list
            // gives sent 0, total 0 and result 0.
            if (callback != null) callback.onUpload(sent, total, PCLFileSharingResult.get(this.result));
        }
    }

    /**
     * File listing management task
     */
    private class ListTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnList callback;
        private String path;
        private TeliumFile files[] = null;

        public ListTask(String path, final PCLFileSharingOnList callback) {
            super();
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            TeliumFile[] tempFiles = NTPT3GetFileListFromTelium(path);
            if (tempFiles != null)
                files = tempFiles.clone();

            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) callback.onList(files);
        }
    }

    /**
     * Get file management task
     */
    private class DownloadTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnDownload callback;
        private String filepath;
        private String toDirectory;

        public DownloadTask(String file, String toDirectory, final PCLFileSharingOnDownload callback) {
            super();
            this.filepath = file;
            this.toDirectory = toDirectory;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3GetFileFromTelium(filepath, toDirectory);
        }
        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) callback.onDownload(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Delete file management task
     */
    private class DeleteFileTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnDelete callback;
        private String filepath;

        public DeleteFileTask(String file, final PCLFileSharingOnDelete callback) {
            super();
            this.filepath = file;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3DeleteFileFromTelium(filepath);
        }
        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) callback.onDelete(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Delete package management task
     */
    private class DeletePackageTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnDelete callback;
        private String filepath;

        public DeletePackageTask(String file, final PCLFileSharingOnDelete callback) {
            super();
            this.filepath = file;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3DeletePackageFromTelium(filepath);
        }
        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) callback.onDelete(PCLFileSharingResult.get(result));
        }
    }

    /**
     * Simple asynchronous task
     */
    private interface IPCLFileSharingServerTask<T> {
        public T run(Object... params);
    }

    /**
     * Simple asynchronous server management task
     */
    private class SimpleServerTask extends PCLFileSharingTask<Void, Integer, Integer> {
        private PCLFileSharingOnResult callback;
        private IPCLFileSharingServerTask<Integer> iServerTask;

        public SimpleServerTask(IPCLFileSharingServerTask<Integer> iServerTask, final PCLFileSharingOnResult callback) {
            super();
            this.callback = callback;
            this.iServerTask = iServerTask;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            if ( iServerTask != null ) {
                return iServerTask.run();
            }else{
                return 0;
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Unlike the transfer tasks, the echo is restarted only when the server command
            // returned 0.
            if (result == 0) {
                NTPT3StartEcho(ECHODELAY);
            }
            if (callback != null) {
                PclLog.i(TAG, "%s: get result %d", this.getClass().getSimpleName(), result);
                callback.onResult(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Abstract class to make a callback when asynchronous task done
     *
     * @param <Params> Params param type
     * @param <Progress> Progress param type
     * @param <Result> Result param type
     */
    private abstract class PCLFileSharingTask<Params, Progress, Result> extends Thread
    {
        /**
         * Bound to the main Looper, so onProgressUpdate and onPostExecute always run on the main
         * thread, whichever thread started the task.
         */
        Handler mFrontHandler = new Handler(Looper.getMainLooper());
        Params mParams[] = null;

        /**
         * Hides Thread.start() behind a varargs start(). The no-argument call passes an empty
         * array as mParams.
         */
        @SafeVarargs
        final public void start(final Params... params)
        {
            mParams = params;
            super.start();
        }

        @SafeVarargs
        final void publishProgress(final Progress... progress)
        {
            mFrontHandler.post(new Runnable(){
                @Override
                public void run() {
                    try {
                        onProgressUpdate(progress);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        PclLog.i(TAG, e);
                    }
                }});
        }

        @Override
        final public void run()
        {
            try {
                // If doInBackground throws InterruptedException, onPostExecute is skipped and the
                // task's callback is never called.
                final Result ret = doInBackground(mParams);

                mFrontHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            onPostExecute(ret);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            PclLog.i(TAG, e);
                        }
                    }});
            }catch(InterruptedException e){
                this.interrupt();
                PclLog.i(TAG, e);
            }
        }
        /**
         * Cancellation is only the thread's interrupt flag. Tasks have to poll it;
         * SendMultipleTask does so between files.
         */
        boolean isCancelled()
        {
            return this.isInterrupted();
        }

        void cancel()
        {
            this.interrupt();
        }

        protected abstract Result doInBackground(Params... params) throws InterruptedException;
        protected void onProgressUpdate(Progress... progress) throws InterruptedException{}
        protected abstract void onPostExecute(Result result) throws InterruptedException;
    }

    /**
     *  IP tools: get the local IP address
     *
     * @param useIPv4   specify if we get the IPV4 or not
     * @return IP as string
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr == null ) {
                            // Thrown only to reach the catch below, so the method returns ""
                            // instead of searching further.
                            throw new Exception("Host Address is null");
                        }

                        // A ':' in the string marks an IPv6 address. Dotted IPv4 text never
                        // contains one.
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            PclLog.e(TAG,e);
        }
        return "";
    }

    private abstract class UsbRunnable implements Runnable {
        UsbDevice device;
        Context context;

        UsbRunnable(Context context, UsbDevice device) {
            this.device = device;
            this.context = context;
        }
    }

    private class UsbReceiver extends android.content.BroadcastReceiver {
        UsbManager usbmanager;
        PclUtilities pclUtilities;
        PCLFileSharingOnStart callback;

        UsbReceiver( UsbManager usbmanager, PclUtilities pclUtilities, final PCLFileSharingOnStart callback ) {
            this.usbmanager = usbmanager;
            this.pclUtilities = pclUtilities;
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PclLog.d(TAG, action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {

                    Thread t = new Thread(new UsbRunnable(context, device) {
                        @Override
                        public void run() {
                            // A detach stops the server only while the LLT companion is active.
                            // stop(null) runs with forceInstall true.
                            if (pclUtilities.getActivatedCompanion().equals("LLT")) {
                                PclLog.d(TAG, "device detached: stop server");
                                stop(null);
                            }
                        }
                    });
                    t.start();
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // The permission request is made only when permission is not held yet.
                    if (!usbmanager.hasPermission(device)) {
                        Thread t = new Thread(new UsbRunnable(context, device) {
                            @Override
                            public void run() {
                                if (pclUtilities.getActivatedCompanion().equals("LLT")) {
                                    String usbPermission = context.getApplicationInfo().packageName + ".USB_PERMISSION";
                                    Intent permissionIntent = new Intent(usbPermission).setPackage(context.getPackageName());
                                    PendingIntent p = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                                    usbmanager.requestPermission(device, p);

                                }
                            }
                        });
                        t.start();
                    }
                }
            } else if ((context.getApplicationInfo().packageName + ".USB_PERMISSION").equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a refused permission for an Ingenico device tears down the PCL link and
                // stops the server. A granted permission needs no action here.
                if (PclUtilities.isIngenicoUsbDevice(device) && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    PclLog.w(TAG, "Permission refused for device" + '\n' + device);
                    Thread t = new Thread(new UsbRunnable(context, device) {
                        @Override
                        public void run() {

                            // Uses contains("LLT") here, while the other handlers use
                            // equals("LLT").
                            if (pclUtilities.getActivatedCompanion().contains("LLT")) {

                                if (mPclService != null) {
                                    mPclService.disconnectPcl();
                                }
                                stop(null);
                            }
                        }
                    });
                    t.start();
                }
            }
        }
    }

    private class DoUpdateTask extends PCLFileSharingTask<Void, Void, Boolean> {
        private byte[] resp;
        private long timeout;
        private TmsParam param;

        public DoUpdateTask(TmsParam tmsParam, long timeout) {
            super();
            PclLog.d(TAG, "DoUpdateTask");
            this.resp = new byte[4];
            this.timeout = timeout;
            this.param = tmsParam;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Chooses the doUpdate overload from the saved version and the timeout. A timeout of 0
            // or less uses the variant without a timeout.
            if (mTmsSaveParameters.getVersion() >= TmsParam.TMS_PARAM_READ_VERSION_010000)
                return mPclService.doUpdate(param, timeout, resp);
            else if (timeout > 0)
                return mPclService.doUpdate(timeout, resp);
            else
                return mPclService.doUpdate(resp);
        }

        @Override
        protected void onPostExecute(Boolean result) throws InterruptedException {
            // The result is "N/A" when doUpdate returned false. Otherwise the first response byte
            // decides between OK (0) and KO.
            PclLog.d(TAG, "doUpdate result: %s", result ? (resp[0] == 0 ? "OK" : "KO") : "N/A");
            // Stops the server when the update ends, with forceInstall true, and then broadcasts
            // the END event. mContext may have been cleared by shutdown, in which case notifyEvent
            // sends nothing.
            getSharedInstance().stop(new PCLFileSharingOnStop() {
                @Override
                public void onStop(PCLFileSharingResult result) {
                    PclLog.d(TAG, "doUpdate stop: %s", result.name());
                    notifyEvent(mContext, NTPT3_EVENT_END_EXTRA, true);
                }
            });
        }
    }
}
