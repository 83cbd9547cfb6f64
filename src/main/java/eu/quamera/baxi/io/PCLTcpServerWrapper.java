/*
 * Runs a loopback TCP server for one client at a time and ties its life to the PCL service. open
 * starts an accept thread, starts and binds the PCL service, and marks the wrapper as connecting;
 * onServiceConnected then asks the service for a dynamic bridge on the listener port. Each
 * accepted socket replaces the previous state and gets a PCLTcpServerSocketListener thread, whose
 * frames reach the link layer through sendToLinkLayer, while sendMessage writes length-prefixed
 * frames back. The connection lives in static volatile fields shared by all instances, and
 * socketClose, under the wrapper lock, is the only place that sets it to null and reports the
 * disconnect.
 */
package eu.quamera.baxi.io;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclservice.IPclService;
import com.alnolix.pclservice.PclService;

import eu.quamera.baxi.pcl.PCLReader;
import eu.quamera.baxi.pcl.PclUtilitiesWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Local TCP server that accepts a client connection, forwards its messages to the
 * link layer and manages the PCL service.
 */
public class PCLTcpServerWrapper implements ServiceConnection {

    private PCLTcpServerIOListener serverListener;
    private Context applicationContext;
    /**
     * True from open until a client is accepted; an accept timeout while still true tears down the
     * PCL service.
     */
    private boolean connecting = false;

    private int listenerPort;
    private IPclService mPclService;
    private Thread listenerThread = null;
    
    /**
     * Static, so every wrapper instance shares one connection state and one server socket.
     */
    private static volatile StateObject state;
    private static volatile ServerSocket serverSocket;

    /**
     * Largest payload in bytes; each frame puts MESSAGE_LENGTH_SIZE bytes of big-endian length in
     * front of it.
     */
    private static final int MAXIMUM_MESSAGE_SIZE = 3067;
    private static final int MESSAGE_LENGTH_SIZE = 2;
    /**
     * Accept timeout in milliseconds, 59.5 seconds, applied only until the first client connects.
     */
    private final int TIMEOUT_SOCKET = 59500;

    public void dispose() {
    }

    /**
     * One per accepted client, replaced on each new connection and set to null by socketClose, so
     * unlocked readers copy the reference first.
     */
    private class StateObject {
        // The socket communication
        public Socket workSocket = null;

        // (Server) True if there is an active connection to the client on the socket
        public boolean connected = false;
        // The output stream
        public DataOutputStream out = null;

        // Thread for receiving messages from a client
        public Thread clientThread = null;
    }

    /**
     * Constructor of class
     */
    public PCLTcpServerWrapper(int listenerPort, PCLTcpServerIOListener serverListener, Context context) {
        super();

        // The listener is stored before the socket is bound, because binding errors are reported
        // through it.
        this.serverListener = serverListener;
        this.listenerPort = listenerPort;
        this.applicationContext = context;

        try {
            // Hard coded IP address
            serverSocket = new ServerSocket(listenerPort, 5, InetAddress.getByName("127.0.0.1"));
            serverSocket.setSoTimeout(TIMEOUT_SOCKET);
           
        } catch (UnknownHostException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "Could not listen to the socketlistener ip host");
        } catch (IOException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "IOError when setting up the socketlistener ip address: " + e.getMessage());
        }
    }

    /**
     * Accept loop run on the Accepter thread; it ends on accept timeout, on any socket error, or
     * when close() closes the server socket and accept throws SocketException. Every exit closes a
     * connected client and the server socket.
     */
    private void listen() {
        boolean listening = true;
        try {
            while (listening) {
                try {
                    // Create (or recreate) the serversocket and listen to new connections
                    if ( serverSocket == null )
                      throw new SocketException();
                    
                    // The finally block closes the server socket whenever a loop ends, so a later
                    // open() on the same wrapper reopens it here.
                    if ( serverSocket.isClosed() ) {
                        serverSocket = new ServerSocket(listenerPort, 5, InetAddress.getByName("127.0.0.1"));
                        // Accept timeout of 59.5 seconds
                        serverSocket.setSoTimeout(TIMEOUT_SOCKET);
                    }

                    makeNewConnection( serverSocket.accept() );

                    // Checked only after accept returns, so an interrupt alone does not stop a
                    // blocked accept.
                    if (Thread.interrupted()) {
                        listening = false;
                    }
                } catch (SocketTimeoutException ti) {
                    // A timeout before any client arrived means the open attempt failed, so client
                    // state and the PCL service are torn down.
                    if ( connecting ) {
                        socketClose();
                        releasePCLService();
                        stopPCLService();
                        this.sendLogToLinkLayer("Cleaning state after sockettimeout");
                    }
                    this.sendLogToLinkLayer("Sockettimeout on listening thread");
                    listening = false;
                } catch (SocketException e) {
                    this.sendLogToLinkLayer("PCLTcpServerWrapper(), Closing listening thread with message: " + e.getMessage());
                    listening = false;
                } catch (IOException e) {
                    this.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Listening to new connections failed with message: " + e.getMessage());
                    socketClose();
                    listening = false;
                } catch (InterruptedException e) {
                    this.sendLogToLinkLayer("Listening thread interrupted");
                    listening = false;
                }
            }   // Listening loop
        } finally {
            if (state != null && state.connected) {
                socketClose();
            }

            try {
                if ( serverSocket != null && ! serverSocket.isClosed() ) {
                  serverSocket.close();
                }
            } catch (IOException e) {
                this.sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Could not close ServerSocket due to:" + e.getMessage());
            }
        }
    }

    /**
     * A null text becomes an empty string so the listener never receives null. These relays share
     * the wrapper lock, so they wait while socketClose or makeNewConnection holds it.
     */
    public synchronized void sendErrorToLinkLayer(PCLTcpErrorReason errorReason, String errorText) {
        if (errorText == null) {
            errorText = "";
        }
        serverListener.sendErrorToLinkLayer(errorReason, errorText);
    }

    public synchronized void sendToLinkLayer(byte[] dataBuffer) {
        serverListener.sendToLinkLayer(dataBuffer);
    }

    public synchronized void sendLogToLinkLayer(String text) {
        serverListener.sendLog(text);
    }

    private class Accepter implements Runnable {
        @Override
        public void run() {
            listen();
        }
    }

    /**
     * Open a new incoming TCP connection on the input socket and starts a receiver thread for that socket
     * @param newWorkSocket Accepted socket from serverSocket.accept()
     */
    private void makeNewConnection( Socket newWorkSocket )
        throws IOException, InterruptedException {
        // The whole connection swap holds the wrapper lock, so the synchronized relays and
        // socketClose wait until it ends.
        synchronized ( this ) {
            synchronized ( this ) {  
                // Do we have initiated a new connection before?
                // This will only happen on a new connect while connected
                if ( state != null && state.connected ) {
                    // Get the client address of the current connected client
                    InetAddress clientInetAddress = state.workSocket.getInetAddress();
                    // Get the client address of the new connected client
                    InetAddress newClientInetAddress = newWorkSocket.getInetAddress();
                    // Only allowed to connect to the same client address
                    if ( ! clientInetAddress.toString().equals(newClientInetAddress.toString()) ) {
                        // Different client address, don't allow to connect
                        if ( newWorkSocket != null )
                            newWorkSocket.close();
                        // The current client keeps its connection; only the new socket is closed.
                        return;
                    }
                                    
                    // Cancel current receiver thread, then close the current connection, which
                    // the link layer is told of
                    if ( state.clientThread != null ) {
                        // The interrupt does not unblock the old listener's socket read;
                        // socketClose below closes that socket, which does. join waits at most one
                        // second.
                        state.clientThread.interrupt();
                        state.clientThread.join(1000);
                        state.clientThread = null;
                    }
                    // Sends SOCKET_CLIENT_DISCONNECTED before the new client's CONNECTED. On exit,
                    // the old listener calls socketClose(Socket) with its own socket, which no
                    // longer matches state, so the new connection stays open.
                    socketClose();
                } 
            }

            synchronized ( this ) {
                // Create a new state object 
                state = new StateObject();
                // Create a new ongoing connection state
                state.workSocket = newWorkSocket;
                // Set before the listener thread starts, so sendMessage accepts replies to the
                // client's first frame.
                state.connected = true;
                 
                state.out = new DataOutputStream( newWorkSocket.getOutputStream() );
                state.out.flush();

                // Create receiver thread
                state.clientThread = new Thread(new PCLTcpServerSocketListener(newWorkSocket, this, applicationContext) );
                state.clientThread.start();
                
                // Connection established
                connecting = false;
                
                // Disable the accept timeout once a client has connected
                serverSocket.setSoTimeout(0);   
            }

            // Notify the listener, once its answers can be sent
            this.serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_CONNECTED);
        }
    }

    /**
     * Only reports status: true while a client is connected, otherwise whether open() is still
     * waiting for one. state is read once into a local because another thread may set it to null.
     */
    public boolean connect() {
        StateObject current = state;
        if ( current != null )
          return current.connected;
        
        return connecting;
    }

    /**
     * Always returns true; errors while closing go to the listener instead.
     */
    public synchronized boolean disconnect() {
        socketClose();
        return true;
    }

    /**
     * True only when the client socket is open and the bound PCL service appears among the running
     * services.
     */
    public boolean isOpen() {
        StateObject current = state;
        Socket workSocket = current != null ? current.workSocket : null;
        if (workSocket != null && !workSocket.isClosed()) {
            return isPclServiceRunning();
        } else {
            return false;
        }
    }

    /** Closes the connection only while it is still the current one on this socket */
    synchronized void socketClose(Socket workSocket) {
        if (state != null && state.workSocket == workSocket)
            socketClose();
    }

    /**
     * Order matters: connected is cleared first so sendMessage stops writing, then the stream and
     * socket close, which makes the listener thread's blocked read fail and end. With no state
     * this does nothing, so DISCONNECTED is sent once per connection.
     */
    synchronized void socketClose() {
        try {
            if (state != null) {
                state.connected = false;
                
                if (state.out != null) {
                    state.out.close();
                    state.out = null;
                }
                
                if ( state.workSocket != null) {
                    if (! state.workSocket.isClosed() )
                      state.workSocket.close();
                    state.workSocket = null;
                }
                state = null;

                this.serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_DISCONNECTED);
            }
        } catch (IOException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Not able to close the ip socket since: " + e.getMessage());
        } catch (NullPointerException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.Send, "Null object reference: " + e.getMessage());
        }
    }


    /**
     * Always returns true; the outcome arrives later as a SOCKET_CLIENT_CONNECTED notification or,
     * after 59.5 seconds without a client, as a teardown.
     */
    public boolean open(int comPort, int baudRate, String deviceString) {
        // This will create the Receive thread
        listenerThread = new Thread(new Accepter());
        listenerThread.start();

        if (!PCLReader.getDeviceAddress().isEmpty()) {
            // Activate an already paired reader
            PclUtilitiesWrapper.activateReader();
        }

        connecting = true;

        // A started service keeps running apart from its binding; releasePCLService and
        // stopPCLService undo the bind and the start in reverse order.
        startPCLService();  // start and bind the PCL service
        bindPCLService();

        return true;
    }


    /**
     * Without forceClose, or when open() was never called, this returns true at once and leaves
     * everything running.
     */
    public boolean close(boolean forceClose) {
        if ( listenerThread == null || ! forceClose )
          return true;
        try {
            StateObject current = state;
            if ( current != null && current.clientThread != null ) {
                Thread clientThread = current.clientThread;
                clientThread.interrupt();
                // A read blocked on the socket ends only when the socket closes
                Socket workSocket = current.workSocket;
                if ( workSocket != null )
                    workSocket.close();
                // join has no timeout, so this waits until the listener thread has finished its
                // cleanup.
                clientThread.join();
            }

            if ( serverSocket != null && ! serverSocket.isClosed() ) {
                // Closing the server socket makes a blocked accept throw SocketException, which
                // ends listen() so the join below can return.
                serverSocket.close();
            }

            listenerThread.interrupt();
            listenerThread.join();
        } catch (IOException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Closing of listening went bad due to: " + e.getMessage());
        } catch (InterruptedException e) {
            this.sendLogToLinkLayer("socketClose interrupted while waiting for thread join()");
        }

        // Runs even after an exception above, so every forced close unbinds and stops the PCL
        // service.
        releasePCLService();
        stopPCLService();

        listenerThread = null;
        return true;
    }

    /**
     * Frames the payload as a two-byte big-endian length followed by messageLength bytes. Example:
     * messageLength 300 gives header 0x01 0x2C and writes 302 bytes. The size check uses
     * message.length, while the header and copy use messageLength; precondition: messageLength
     * lies between 0 and message.length.
     */
    public boolean sendMessage(byte[] message, int messageLength) {
        if (message.length > MAXIMUM_MESSAGE_SIZE) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.MessageLength, "The JSON message's length is: " + messageLength + " and it exceeds the maximum message length.");
            return false;
        }

        // Always sized for the largest frame; only messageLength + 2 bytes of it are written.
        byte[] messageBuffer = new byte[MAXIMUM_MESSAGE_SIZE + MESSAGE_LENGTH_SIZE];

        messageBuffer[0] = (byte) (messageLength >> 8);
        messageBuffer[1] = (byte) (messageLength & 0xFF);

        System.arraycopy(message, 0, messageBuffer, MESSAGE_LENGTH_SIZE, messageLength);

        try {
            // state is read without the wrapper lock, so socketClose on another thread can set it
            // to null between these reads; the NullPointerException handler below covers that
            // case.
            if ( state == null || state.out == null || ! state.connected ) 
              return false;

            try {
                state.out.write(messageBuffer, 0, messageLength + MESSAGE_LENGTH_SIZE);
                state.out.flush();
            } catch (IOException e) {
                this.sendErrorToLinkLayer(PCLTcpErrorReason.Send, "IOError when sending a message with message: " + e.getMessage());
                // A failed write drops the connection and sends the link layer a disconnect
                // notification.
                socketClose();
                return false;
            }

        } catch (NullPointerException e) {
            this.sendErrorToLinkLayer(PCLTcpErrorReason.Send, "Null object reference: " + e.getMessage());
            socketClose();
            return false;
        }
        return true;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects the service's in-process LocalBinder; any other binder raises
        // ClassCastException.
        PclService.LocalBinder binder = (PclService.LocalBinder) service;
        mPclService = binder.getService();

        if (mPclService != null) {
            try {
                // The service is handed the listener port; a false result or an exception is
                // reported as an Init error.
                if (!mPclService.addDynamicBridge(listenerPort, 1))
                    this.sendErrorToLinkLayer(PCLTcpErrorReason.Init, "Could not bind the dynamic bridge");
            } catch (Exception e) {
                Log.i("PCLWrapper", "Could not bind the dynamic bridge");
                this.sendErrorToLinkLayer(PCLTcpErrorReason.Init, "Could not bind the dynamic bridge: " + e.getMessage());
            }
        }
    }

    public void onServiceDisconnected(ComponentName component) {
        // Android calls this only when the service connection is lost, not on a normal unbind,
        // which is why releasePCLService clears the field itself.
        mPclService = null;
    }

    /**
     * Matches the bound service object's class name against the running services; false when no
     * service is bound.
     */
    private boolean isPclServiceRunning() {
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        if (mPclService != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (mPclService.getClass().getName().equals(service.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void startPCLService() {
        Intent pclServiceIntent = new Intent(applicationContext, PclService.class);
        pclServiceIntent.putExtra("PACKAGE_NAME", applicationContext.getPackageName());
        pclServiceIntent.putExtra("FILE_NAME", "pairing_addr.txt");
        applicationContext.startService(pclServiceIntent);
    }

    private void releasePCLService() {
        // Unbind the PCL service
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, which is
            // only logged, so repeated teardown calls just log.
            applicationContext.unbindService(this);
            mPclService = null;
        } catch (IllegalArgumentException e) {
            // PCL service might not be bound and thus not possible to unbind it
            this.sendLogToLinkLayer("Could not unbind PCL service due to: " + e.getMessage());
        }
    }

    private void stopPCLService() {
        try {
            Intent pclServiceIntent = new Intent(applicationContext, PclService.class);
            applicationContext.stopService(pclServiceIntent);
        } catch (IllegalArgumentException e) {
            // PCL service might not be started and thus not possible to stop it
            this.sendLogToLinkLayer("Could not unbind PCL service due to: " + e.getMessage());
        }
    }

    private void bindPCLService() {
        Intent pclServiceIntent = new Intent(applicationContext, PclService.class);
        // Binding is asynchronous; onServiceConnected runs later on the main thread and requests
        // the bridge.
        applicationContext.bindService(pclServiceIntent, this, Context.BIND_AUTO_CREATE);
    }
}
