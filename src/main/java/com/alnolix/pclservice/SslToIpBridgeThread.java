package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The plain TCP side of an SSL bridge: connects to the local TCP port when built, so that the SSL
 * side can write to m_os at once, and copies what comes back into the SSL side's m_os.
 */
class SslToIpBridgeThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.21.01";

    private final SslServerThread mParent;
    private Socket mSocket;
    public DataOutputStream m_os;
    public DataInputStream m_is;

    /**
     * This connects on the calling thread, before start(), so that m_os is ready at once. On
     * failure m_os and m_is stay null, and run() ends at once.
     */
    SslToIpBridgeThread(int tcpPort, SslServerThread parent) {
        mParent = parent;
        try {
            mSocket = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
            m_os = new DataOutputStream(mSocket.getOutputStream());
            m_is = new DataInputStream(mSocket.getInputStream());
        } catch (IOException e) {
            PclLog.w(TAG, e);
        }
    }

    @Override
    public void run() {
        // Each read, up to 1024 bytes, is written and flushed straight away, with no batching.
        byte[] buffer = new byte[1024];
        try {
            int len;
            // The loop ends when the peer closes, when read returns -1. An interrupt is only seen
            // between reads.
            while (m_is != null && !isInterrupted() && (len = m_is.read(buffer)) >= 0) {
                mParent.m_os.write(buffer, 0, len);
                mParent.m_os.flush();
            }
        } catch (IOException e) {
            PclLog.d(TAG, e);
        } finally {
            // Closing the socket here also closes m_os, which the SSL side writes to.
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                PclLog.d(TAG, e);
            }
        }
    }
}
