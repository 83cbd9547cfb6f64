/*
 * Runs on its own thread for one accepted client socket, reading frames that start with a two-byte
 * big-endian length and passing each body to the PCLTcpServerWrapper, which relays it to the link
 * layer. A header with a zero or negative length is answered at once with an empty frame. At
 * construction it registers a broadcast receiver for PCL service state changes. When reading ends,
 * or a DISCONNECTED state arrives, it asks the wrapper to close the socket and unregisters that
 * receiver. Read errors are reported through the wrapper rather than thrown.
 */
package eu.quamera.baxi.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.alnolix.pclservice.PclService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads messages prefixed with a two byte length header from the accepted client socket.
 */
public class PCLTcpServerSocketListener implements Runnable {

    private Socket clientSocket;

    private boolean running = false;

    private PCLTcpServerWrapper serverIO;

    /**
     * Set by readHeader and used by readBody; being a signed short, it ranges from -32768 to
     * 32767.
     */
    private short bodyLength = 0;

    private DataInputStream in = null;
    private TerminalStateReceiver terminalStateReceiver;

    private Context applicationContext;

    private enum ReadState {
        readHeader, readBody
    };

    /**
     * Class constructor specifying the client socket and the server wrapper
     *
     * @param clientSocket
     *            The accepted socket to read from
     * @param serverIO
     *            The server wrapper where the received data will be sent
     * @param applicationContext
     *            The context used to register the terminal state receiver
     */
    public PCLTcpServerSocketListener(Socket clientSocket, PCLTcpServerWrapper serverIO, Context applicationContext) {
        this.clientSocket = clientSocket;
        this.serverIO = serverIO;
        this.applicationContext = applicationContext;
        initTerminalStateListener();
    }

    public void startListening() {
        if (clientSocket != null) {
            running = true;

            PCLTcpServerSocketListener.ReadState readState = PCLTcpServerSocketListener.ReadState.readHeader;

            try {
                // Zero means no read timeout, so reads block until data, end of stream or socket
                // close; closing the socket from another thread is what ends a blocked read.
                clientSocket.setSoTimeout(0);

                in = new DataInputStream(clientSocket.getInputStream());
                while (running) {
                    if (clientSocket.isClosed() == false) {
                        switch (readState) {
                            case readHeader:
                                if (readHeader(in)) {
                                    // Example: header bytes 0x00 0x00 give 0 and take the else
                                    // branch; a first byte of 0x80 or more gives a negative short
                                    // and takes it too.
                                    if (bodyLength > 0) {
                                        readState = PCLTcpServerSocketListener.ReadState.readBody;
                                    } else {
                                        // Empty body received, answer with an empty message
                                        byte[] buffer = new byte[1];
                                        // Length 0 makes the wrapper write only the two header
                                        // bytes 0x00 0x00; the one-byte array just passes its size
                                        // check.
                                        serverIO.sendMessage(buffer, 0);
                                        readState = PCLTcpServerSocketListener.ReadState.readHeader;
                                    }
                                } else {
                                    running = false;
                                }
                                break;

                            case readBody:
                                if (readBody(in)) {
                                    readState = PCLTcpServerSocketListener.ReadState.readHeader;
                                } else {
                                    running = false;
                                }
                                break;
                            default:
                                running = false;
                                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Not reading header or body");
                        }
                    }
                    // Checked only after a read returns, because an interrupt alone does not wake
                    // a blocked socket read; interrupted() also clears the flag.
                    if (Thread.interrupted()) {
                        running = false;
                    }

                } // while running
            } catch (IOException e) {
                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read inputstream from terminal due to: " + e.getMessage());
            }
            closeListeningSocket();
        }
    }

    /**
     * Can run twice, from this thread and from the receiver; the second unregisterReceiver throws
     * IllegalArgumentException, which is reported, not thrown. Below Android 8.0 the receiver was
     * never registered, so that same branch reports it.
     */
    private void closeListeningSocket() {
        try {
            if (terminalStateReceiver != null) {
                // The wrapper compares this socket with its current one, so a listener left over
                // from a replaced connection does not close the new client.
                serverIO.socketClose(clientSocket);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not close inputstream from terminal due to: " + e.getMessage());
                    }
                }
                applicationContext.unregisterReceiver(terminalStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Receiver not registered : " + e.getMessage());
        } catch (Exception e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Unknown error : " + e.getMessage());
        }
    }

    /**
     * Returns false after reporting on end of stream or a read error. Example: bytes 0x01 and 0x2C
     * give 0x0100 | 0x2C = 300.
     */
    private boolean readHeader(DataInputStream in) {
        short highByte;
        short lowByte;
        try {
            // read() returns 0 to 255, or -1 at end of stream; the short cast keeps -1 distinct
            // from every byte value.
            short firstByte = (short) in.read();
            if (firstByte == -1) {
                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read from socket");
                return false;
            }
            highByte = (short) (firstByte << 8);
            lowByte = (short) in.read();
            if (lowByte == -1) {
                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read from socket");
                return false;
            }
        } catch (SocketTimeoutException e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Timeout, e.getMessage());
            return false;
        } catch (IOException e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, e.getMessage());
            return false;
        }
        bodyLength = (short) (lowByte & 0xFF | highByte);
        return true;
    }

    /**
     * Precondition: bodyLength is positive, as startListening calls this only after such a header.
     */
    private boolean readBody(DataInputStream in) {
        int bytesRead = 0;
        byte[] buffer = new byte[bodyLength];

        // readFully blocks until the buffer is full; a peer closing mid-body raises EOFException,
        // an IOException, which is reported as Receive.
        try {
            //Read the incoming message, which may arrive over several reads
            in.readFully(buffer);
            bytesRead = buffer.length;
        } catch (SocketTimeoutException e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Timeout, e.getMessage());
            return false;
        } catch (IOException e) {
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, e.getMessage());
            return false;
        }

        if (bytesRead > 0) {
            serverIO.sendToLinkLayer(buffer);
        }
        return true;
    }

    public void run() {
        startListening();
    }

    private void initTerminalStateListener() {
        terminalStateReceiver = new TerminalStateReceiver();
        Log.d(getClass().getName(), "connection state registering");
        // Registered only on Android 8.0 (API 26) and later, and not exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.registerReceiver( terminalStateReceiver, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private class TerminalStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String state = intent.getStringExtra("state");
            Log.d(getClass().getName(), "connection state change: " + state);

            serverIO.sendLogToLinkLayer("Connection state change signaled by PCL library: " + state);
            // Compared case-insensitively by upper-casing; any other state is only logged.
            if (state != null && state.toUpperCase().equals("DISCONNECTED")) {
                // Close the socket again on the disconnect signal
                serverIO.sendLogToLinkLayer("Terminal connection closure failed, re-invoking upon connection disconnect signal from PCL library");
                closeListeningSocket();
            }
        }
    };
}
