/*
 * Runs a TCP server that the terminal connects to, and moves length-prefixed frames between that
 * socket and a PCLTcpServerIOListener. open binds the port and starts a listener thread that
 * accepts connections; each accepted socket replaces the previous one and gets its own receive
 * thread, which hands each frame to the listener, while sendMessage writes frames on the current
 * socket. workSocket, out, serverSocket and listenerThread are shared by these threads and guarded
 * by the object's monitor. Only the latest client is served, and close(true) closes both sockets
 * and then waits for the listener thread to end.
 */
package eu.quamera.baxi.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP server of the "ip" link: the terminal connects to the listener port, and every frame each
 * way is a two byte big-endian length and the frame, as in PCLTcpServerWrapper. A length of 0 is
 * a keep-alive and is answered with one. Each whole frame goes to the link layer in one call.
 */
public class TcpServerWrapper {

    /**
     * Upper bound in bytes on a frame's payload, checked on receive and on send; the two-byte
     * prefix alone could announce up to 65535.
     */
    private static final int MAXIMUM_MESSAGE_SIZE = 3067;

    private final PCLTcpServerIOListener serverListener;
    private final int listenerPort;
    /**
     * Read timeout on the terminal's socket in ms; 0 waits for ever.
     */
    private final int timeout;

    private ServerSocket serverSocket;
    private Thread listenerThread;
    private Socket workSocket;
    private DataOutputStream out;

    public TcpServerWrapper(int timeout, int listenerPort, PCLTcpServerIOListener serverListener) {
        // A negative timeout becomes 0, which setSoTimeout treats as no timeout.
        this.timeout = Math.max(timeout, 0);
        this.listenerPort = listenerPort;
        this.serverListener = serverListener;
    }

    public void dispose() {
    }

    /**
     * Starts listening; false when the port cannot be bound.
     */
    public synchronized boolean open(int comPort, int baudRate, String deviceString) {
        // A second open while the listener runs returns true without binding again.
        if (listenerThread != null)
            return true;
        try {
            serverSocket = new ServerSocket();
            // Address reuse is set before bind, so a reopen soon after close can bind the port
            // while earlier connections still linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(listenerPort));
        } catch (IOException e) {
            serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "Could not listen on port " + listenerPort + ": " + e.getMessage());
            return false;
        }
        // The thread gets this socket as a local, so its loop stays tied to the server socket
        // opened here.
        final ServerSocket listening = serverSocket;
        listenerThread = new Thread(() -> listen(listening), "TcpServerWrapper:" + listenerPort);
        listenerThread.start();
        return true;
    }

    private void listen(ServerSocket listening) {
        // The loop ends only when close(true) closes the server socket; accept then throws, and
        // the isClosed check below keeps that from being reported as an error.
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                // Swapping the socket and its stream under the monitor keeps sendMessage and
                // isOpen from seeing one of them set without the other.
                synchronized (this) {
                    // A new connection replaces the current one
                    socketClose();
                    socket.setSoTimeout(timeout);
                    workSocket = socket;
                    out = new DataOutputStream(socket.getOutputStream());
                }
                serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_CONNECTED);
                new Thread(() -> receive(socket), "TcpServerWrapper.receive").start();
            } catch (IOException e) {
                if (!listening.isClosed())
                    serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Listening to new connections failed: " + e.getMessage());
            }
        }
    }

    private void receive(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Two bytes read as a big-endian unsigned length, e.g. 0x01 0x2C gives 300.
                int length = in.readUnsignedShort();
                if (length == 0) {
                    // The empty echo goes through sendMessage, which takes the monitor, so it
                    // cannot interleave with a frame being sent.
                    sendMessage(new byte[0], 0);
                    continue;
                }
                // An oversize length ends the loop without reading the payload, and the socket is
                // then closed below.
                if (length > MAXIMUM_MESSAGE_SIZE) {
                    serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.MessageLength, "Received length " + length + " exceeds the maximum message length.");
                    break;
                }
                byte[] frame = new byte[length];
                // readFully blocks until the whole frame has arrived, so the link layer never gets
                // part of one; a stream ending mid-frame raises EOFException.
                in.readFully(frame);
                serverListener.sendToLinkLayer(frame);
            }
        } catch (SocketTimeoutException e) {
            serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Timeout, "No frame from the terminal within " + timeout + " ms");
        } catch (EOFException e) {
            serverListener.sendLog("The terminal closed the connection");
        } catch (IOException e) {
            // A socket already closed means this reader was ended by disconnect, close or a newer
            // connection, so nothing is reported.
            if (!socket.isClosed())
                serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read from the terminal: " + e.getMessage());
        }
        synchronized (this) {
            // Only closes the socket if it is still the current one; a reader whose socket was
            // replaced must not drop the new link.
            if (socket == workSocket)
                socketClose();
        }
    }

    public synchronized boolean connect() {
        // Opens nothing; only reports whether a terminal socket is held.
        return workSocket != null;
    }

    public synchronized boolean disconnect() {
        socketClose();
        return true;
    }

    public synchronized boolean isOpen() {
        return workSocket != null && !workSocket.isClosed();
    }

    private void socketClose() {
        // Without a client this returns early, so no disconnect notification is sent.
        if (workSocket == null)
            return;
        try {
            workSocket.close();
        } catch (IOException e) {
            serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Not able to close the ip socket since: " + e.getMessage());
        }
        // The fields are cleared even when close failed, so later sends return false.
        workSocket = null;
        out = null;
        // socketClose always runs with the monitor held, so this callback runs under the lock too.
        serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_DISCONNECTED);
    }

    /**
     * As in the PCL variant, only a forced close ends the link; close(false) leaves it open.
     */
    public boolean close(boolean forceClose) {
        Thread listening;
        synchronized (this) {
            // close(false), or a close before open, returns true and changes nothing.
            if (listenerThread == null || !forceClose)
                return true;
            socketClose();
            try {
                // Closing the server socket makes the blocked accept throw, ending the listener
                // loop.
                serverSocket.close();
            } catch (IOException e) {
                serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Could not close the server socket: " + e.getMessage());
            }
            listening = listenerThread;
            listenerThread = null;
        }
        try {
            // The join runs outside the monitor because the listener thread needs the monitor to
            // install a connection it has just accepted.
            listening.join();
        } catch (InterruptedException e) {
            serverListener.sendLog("close interrupted while waiting for the listening thread");
        }
        return true;
    }

    public synchronized boolean sendMessage(byte[] message, int messageLength) {
        // Checked before the client check, so an oversize message is reported even with no
        // connection.
        if (messageLength > MAXIMUM_MESSAGE_SIZE) {
            serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.MessageLength, "The message's length is: " + messageLength + " and it exceeds the maximum message length.");
            return false;
        }
        if (out == null)
            return false;
        try {
            // writeShort writes the low 16 bits big-endian; message must hold at least
            // messageLength bytes.
            out.writeShort(messageLength);
            out.write(message, 0, messageLength);
            out.flush();
        } catch (IOException e) {
            serverListener.sendErrorToLinkLayer(PCLTcpErrorReason.Send, "IOError when sending a message: " + e.getMessage());
            // A failed write drops the connection, which also notifies the link layer of the
            // disconnect.
            socketClose();
            return false;
        }
        return true;
    }
}
