/*
 * Runs a TLS server on one port and relays what each accepted client sends to a per-client
 * SslToIpBridgeThread, which is given the TCP port. run() builds an SSLContext from a PKCS12 key
 * store and, when a trust store is given, from a PCLTrustManager, which also makes client
 * certificates required. It then binds an SSLServerSocket and serves clients one at a time: each
 * client is handshaken, announced through notifySSL, and read in 1024-byte chunks until its stream
 * ends, the bridge thread dies or the running flag drops. The one-second and five-second socket
 * timeouts let every blocking loop re-check that flag, which callers clear through
 * setSocketRunning. SSL status leaves this class only as a broadcast intent whose boolean extra
 * reports the combined load and handshake state when it changes.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * One instance serves one SSL port, and the client socket, streams and SSL flags are fields, so
 * only one client is handled at a time.
 */
class SslServerThread extends Thread {

    private static final String TAG = "PCLSERVICELIB_2.21.01";

    /**
     * Only TO_CONNECT and CONNECTED set notifySSL's flags to anything but false; CERT_TO_LOAD,
     * INVALID_LOAD and HANDSHAKE_INVALID all reset both flags.
     */
    public enum SslState {
        CERT_TO_LOAD, INVALID_LOAD, TO_CONNECT, HANDSHAKE_INVALID, CONNECTED
    }

    private SslObject m_sslKeyStore = null;
    private SslObject m_sslTrustStore = null;
    /**
     * Applied through setNeedClientAuth, so without a trust store clients connect without
     * presenting a certificate.
     */
    private boolean m_mutualAuthentication = false;

    private int m_tcpPort = -1;                    // TCP port
    int m_sslPort = -1;                            // SSL port

    /**
     * These remember the last state given to notifySSL, so it can broadcast only when their
     * conjunction changes.
     */
    private boolean mSslHandShakeValid = false;
    private boolean mSslLoadValid = false;

    /**
     * Condition of every loop in run and createSslServerSocket; cleared through
     * setSocketRunning(false).
     */
    private Boolean m_socketRunning = true;

    Context m_context = null;

    /**
     * Streams of the current client, replaced after each successful handshake and closed by
     * closeStreams.
     */
    public DataOutputStream m_os;
    public DataInputStream m_is;

    SSLServerSocket m_sslServerSocket = null;
    private SSLServerSocketFactory m_factory = null;
    SSLSocket m_sslSocket = null;

    /**
     * Class constructor
     */
    public SslServerThread(Context context, SslObject sslKeyStore, int sslPort, int tcpPort, SslObject sslTrustStore) {
        m_context = context;
        m_sslKeyStore = sslKeyStore;
        m_sslTrustStore = sslTrustStore;

        // A non-null trust store is the only switch for mutual authentication.
        if(sslTrustStore != null) {
            PclLog.d(TAG, "Mutual Authentification required");
            m_mutualAuthentication = true;
        }
        else
            m_mutualAuthentication = false;

        m_factory = null;
        m_sslPort = sslPort;
        m_tcpPort = tcpPort;
    }

    public Boolean getSocketRunning() {
        return m_socketRunning;
    }

    public void setSocketRunning(Boolean socketRunning) {
        m_socketRunning = socketRunning;
        // The interrupt wakes the retry and pause sleeps; the blocking accept and read calls
        // return on their socket timeouts and then see the cleared flag.
        if (!socketRunning)
            interrupt();
    }

    /**
     * Builds m_factory and returns true after notifying TO_CONNECT, or logs the failure and
     * returns false, in which case run ends the thread.
     */
    private boolean initSslContext() {
        SSLContext tls_context = null;
        X509TrustManager[] trustManagers = null;
        KeyManagerFactory keyFact = null;
        KeyStore ks = null;

        try {
            tls_context = SSLContext.getInstance("TLS");
            keyFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ks = KeyStore.getInstance("PKCS12");

            // Open the key store file
            FileInputStream storeIn = null;
            try {
                String path = m_sslKeyStore.getPath();
                // A file path takes priority; otherwise the store is opened as the named private
                // file of the given package through createPackageContext.
                if (path != null) {
                    storeIn = new FileInputStream(path);
                } else {
                    storeIn = m_context.createPackageContext(m_sslKeyStore.getPackage(), 0).openFileInput(m_sslKeyStore.getName());
                }
                // The same password opens the PKCS12 store and unlocks its private keys.
                ks.load(storeIn, m_sslKeyStore.getPassword().toCharArray());
                keyFact.init(ks, m_sslKeyStore.getPassword().toCharArray());
                Enumeration<String> aliases = ks.aliases();
                // Every certificate in the store must be within its validity dates, so one expired
                // or not-yet-valid entry fails the whole load with INVALID_LOAD. The do-while
                // reads an alias before testing, so an empty store throws from nextElement and
                // fails through the generic catch.
                do {
                    X509Certificate X509Cert = (X509Certificate) ks.getCertificate(aliases.nextElement());
                    X509Cert.checkValidity();
                }
                while (aliases.hasMoreElements());
            }
            catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException | CertificateExpiredException | NullPointerException ex) {
                notifySSL(SslState.INVALID_LOAD);
                throw new Exception(ex);
            } catch (Exception ex) {
                throw new Exception(ex);
            } finally {
                if (storeIn != null) {
                    try {
                        storeIn.close();
                    } catch (IOException ex) {
                        PclLog.w(TAG, ex);
                    }
                }
            }

            // Without a trust store, trustManagers stays null and SSLContext.init falls back to
            // the platform default trust managers.
            if (m_sslTrustStore != null) {
                try {
                    String path = m_sslTrustStore.getPath();
                    if (path != null) {
                        storeIn = new FileInputStream(path);
                    } else {
                        storeIn = m_context.createPackageContext(m_sslTrustStore.getPackage(), 0).openFileInput(m_sslTrustStore.getName());
                    }
                    trustManagers = new X509TrustManager[1];
                    // The stream is closed in the finally right after this constructor runs, so
                    // anything the manager needs from it must be read during construction.
                    trustManagers[0] = new PCLTrustManager(storeIn);
                }
                catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException | CertificateExpiredException | NullPointerException | NoSuchAlgorithmException ex) {
                    notifySSL(SslState.INVALID_LOAD);
                    throw new Exception(ex);
                } catch (Exception ex) {
                    PclLog.w(TAG, ex);
                    throw new Exception(ex);
                } finally {
                    if (storeIn != null) {
                        try {
                            storeIn.close();
                        } catch (IOException ex) {
                            PclLog.w(TAG, ex);
                        }
                    }
                }
            }

            // The resulting factory is the only input createSslServerSocket uses.
            tls_context.init(keyFact.getKeyManagers(), trustManagers, new SecureRandom());
            m_factory = tls_context.getServerSocketFactory();
        } catch (Exception ex) {
            PclLog.w(TAG, this.getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) + Log.getStackTraceString(ex));
            return false;
        }
        // Reached only on success; TO_CONNECT marks the load valid without a handshake.
        notifySSL(SslState.TO_CONNECT);
        return true;
    }

    /**
     *
     * Notify a new SSL state
     *
     * @param p_sslState new SSL state
     *
     */
    public void notifySSL(SslState p_sslState) {
        PclLog.w(TAG, this.getClass().getName() + String.format("(%d) notifySSL %s", m_sslPort, p_sslState.toString()));

        // Prepare the intent
        final Intent intent = new Intent();

        intent.setAction("com.alnolix.pclservice.intent.action.SSL_NOTIFY");
        boolean loadValid = false;
        boolean validHandShake = false;

        switch(p_sslState) {
            case TO_CONNECT:
                loadValid = true;
                break;
            case CONNECTED:
                // CONNECTED inherits the load flag, so it counts as valid only after an earlier
                // TO_CONNECT.
                loadValid = mSslLoadValid;
                validHandShake = true;
                break;
        }
        // Example: from the initial (false,false), TO_CONNECT gives (true,false), still false
        // overall, so nothing is sent; a following CONNECTED gives (true,true) and SSL_STATE=true
        // is broadcast; a later HANDSHAKE_INVALID gives (false,false) and SSL_STATE=false is
        // broadcast. A second CONNECTED with no failure between sends nothing.
        if((loadValid && validHandShake) != (mSslLoadValid && mSslHandShakeValid)){
            intent.putExtra("SSL_STATE", loadValid && validHandShake);
            m_context.sendBroadcast(intent);
        }
        mSslLoadValid = loadValid;
        mSslHandShakeValid = validHandShake;
    }

    /*
    * Create the ssl server socket
    */
    private boolean createSslServerSocket() {
        // Retries only on BindException, once per second while running; any other error returns
        // false and run ends the thread.
        while (m_socketRunning) {
            PclLog.d(TAG, this.getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));
            try {
                // Created unbound so reuse-address and the timeout can be set first, since
                // setReuseAddress only takes effect before bind.
                m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
                m_sslServerSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                m_sslServerSocket.setNeedClientAuth(m_mutualAuthentication);
                m_sslServerSocket.setReuseAddress(true);
                // The one-second accept timeout lets run's accept loop re-check m_socketRunning.
                m_sslServerSocket.setSoTimeout(1000);
                m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
                return true;
            } catch (BindException ex) {
                PclLog.e(TAG, this.getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) + Log.getStackTraceString(ex));
                try {
                    // The failed socket is closed before the next attempt creates a new one.
                    if (m_sslServerSocket != null) m_sslServerSocket.close();
                } catch (IOException e) {
                    PclLog.e(TAG, this.getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    PclLog.i(TAG, e.getMessage());
                }
            } catch (Exception ex) {
                PclLog.e(TAG, this.getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) + Log.getStackTraceString(ex));
                return false;
            }
        }
        PclLog.w(TAG, this.getClass().getName() + String.format("(%d) createSslServerSocket aborted", m_sslPort));
        return false;
    }


    /**
     * Errors are logged rather than thrown, so the rest of the cleanup still runs.
     */
    private void closeSocket(){
        try {
            if (m_sslSocket != null) {
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
                m_sslSocket.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, this.getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
        }
    }

    /**
     * Output and input are closed in separate try blocks, so a failure on one does not skip the
     * other.
     */
    private void closeStreams(){
        try {
            if (m_os != null) {
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
                m_os.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, this.getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
        }

        // close input stream
        try {
            if (m_is != null) {
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
                m_is.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, this.getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
        }
    }

    /**
     * Closes the client streams and socket first, then the listening socket, so run can rebuild
     * the context and bind again.
     */
    private void clean() {
        closeStreams();
        closeSocket();
        try {
            if (m_sslServerSocket != null) {
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
                m_sslServerSocket.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, this.getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
        }
    }

    /*
     * run the thread
     */

    @Override
    public void run() {
        SslToIpBridgeThread sslToIpBridgeThread;
        PclLog.d(TAG, this.getClass().getName() + String.format("(%d) START THREAD", m_sslPort));
        // Each pass rebuilds the SSL context and listening socket; a pass ends after an accept
        // error or a handshake failure, and a failed init or bind ends the thread.
        while(m_socketRunning) {
            if (!initSslContext()) return;
            if (!createSslServerSocket()) return;

            /*
             * Manage the SSL connections
             */

            while (m_socketRunning) {
                // Wait one connection on port "port"
                try {
                    // Times out each second under the server socket timeout, and the timeout only
                    // re-checks the flag.
                    m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (Exception e) {
                    PclLog.w(TAG, this.getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
                    break;
                }
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));

                // Create  stream
                try {
                    // The five-second timeout bounds the handshake and, since it stays on the
                    // socket, each later read in the transfer loop.
                    m_sslSocket.setSoTimeout(5000);
                    m_sslSocket.startHandshake();
                    m_os = new DataOutputStream(m_sslSocket.getOutputStream());
                    m_is = new DataInputStream(m_sslSocket.getInputStream());
                } catch (SSLHandshakeException e) {
                    PclLog.w(TAG, this.getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
                    // A rejected handshake breaks out to clean and reinitialize after a one-second
                    // pause, so certificates are reloaded before the next client.
                    notifySSL(SslState.HANDSHAKE_INVALID);
                    closeStreams();
                    closeSocket();
                    try {
                        sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.i(TAG, this.getClass().getName() + String.format("(%d) Exception", m_sslPort), ex);
                    }
                    break;
                } catch (Exception e) {
                    // Any other setup failure drops only this client and keeps accepting on the
                    // same listening socket after one second.
                    PclLog.i(TAG, this.getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
                    closeStreams();
                    closeSocket();
                    try {
                        sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.w(TAG, this.getClass().getName() + String.format("(%d) Exception", m_sslPort), ex);
                    }
                    continue;
                }

                // Notify the SSL connection
                if (m_sslSocket != null) {
                    notifySSL(SslState.CONNECTED);
                }

                // create SslToIpBridgeThread to bridge client and TCP server
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
                // One bridge thread per client gets the TCP port and this instance; its m_os
                // receives the client's bytes and its m_is is closed on teardown.
                sslToIpBridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
                sslToIpBridgeThread.start();

                // SslToIpBridgeThreadis running ,so loop on SSL transfers until closing the socket
                while (m_socketRunning && m_sslSocket != null && sslToIpBridgeThread.isAlive()) {
                    int len = 0;
                    byte[] buffer = new byte[1024];
                    try {
                        // Blocks for up to five seconds; a timeout is not an error and only
                        // re-checks the loop condition.
                        len = m_is.read(buffer);
                        // A negative length means the client closed its side; throwing routes that
                        // to the same teardown as an I/O error.
                        if (len < 0) {
                            PclLog.d(TAG, this.getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, len));
                            throw new Exception();
                        }
                        // Data is forwarded only if the bridge's output stream exists and at least
                        // one byte was read.
                        if (sslToIpBridgeThread.m_os != null && len > 0) {
                            sslToIpBridgeThread.m_os.write(buffer, 0, len);
                        }
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (Exception e) {
                        PclLog.i(TAG, this.getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
                        try {
                            // Closing the bridge's input stream and interrupting it is how this
                            // thread stops the bridge, before closing the client's own streams and
                            // socket.
                            if (sslToIpBridgeThread.m_is != null) sslToIpBridgeThread.m_is.close();
                        } catch (Exception e2) {
                            PclLog.e(TAG, this.getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e2));
                        }
                        PclLog.d(TAG, this.getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
                        sslToIpBridgeThread.interrupt();

                        //Closing the socket
                        closeStreams();
                        closeSocket();
                        break;
                    }
                }
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));
            }

            // Reached after the accept loop breaks or the flag drops; the half-second pause spaces
            // out rebuilds of the listening socket.
            clean();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e2) {
                PclLog.d(TAG, this.getClass().getName() + String.format("(%d) %s", m_sslPort, e2.getMessage()));
                // The catch cleared the interrupt status, so it is set again here.
                this.interrupt();
            }
        }
        PclLog.d(TAG, this.getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
    }
}
