package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnolix.pclutilities.SslObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import host.AndroidHostRunner;

/** Job P5: the SSL bridge accepts a TLS client and relays it to a local TCP port, both ways. */
@RunWith(AndroidHostRunner.class)
public class SslBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void tlsClientIsRelayedToTcpPort() throws Exception {
        File dir = app.getFilesDir();
        File keys = new File(dir, "bridge.p12");
        File ca = new File(dir, "bridge.pem");
        keytool("-genkeypair", "-alias", "bridge", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=bridge",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret");
        keytool("-exportcert", "-rfc", "-alias", "bridge", "-keystore", keys.getPath(), "-storepass", "secret",
                "-file", ca.getPath());
        List<Boolean> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getBooleanExtra("SSL_STATE", false));
            }
        }, new IntentFilter("com.alnolix.pclservice.intent.action.SSL_NOTIFY"), Context.RECEIVER_NOT_EXPORTED);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory clientKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        clientKeys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext client = SSLContext.getInstance("TLSv1.2");
        client.init(clientKeys.getKeyManagers(), trust.getTrustManagers(), null);

        int sslPort = freePort();
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SslServerThread bridge = new SslServerThread(app, new SslObject(keys.getPath(), null, null, "secret"),
                    sslPort, tcp.getLocalPort(), new SslObject(ca.getPath(), null, null, null));
            bridge.start();
            SSLSocket socket = null;
            for (int i = 0; i < 100 && socket == null; i++) {
                try {
                    socket = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), sslPort);
                } catch (java.net.ConnectException notYet) {
                    Thread.sleep(50);
                }
            }
            tcp.setSoTimeout(10000);
            try (SSLSocket tls = socket) {
                tls.setSoTimeout(10000);
                tls.startHandshake();
                tls.getOutputStream().write("ping".getBytes());
                tls.getOutputStream().flush();
                try (Socket relayed = tcp.accept()) {
                    byte[] ping = new byte[4];
                    new DataInputStream(relayed.getInputStream()).readFully(ping);
                    assertEquals("ping", new String(ping));
                    relayed.getOutputStream().write("pong".getBytes());
                    byte[] pong = new byte[4];
                    new DataInputStream(tls.getInputStream()).readFully(pong);
                    assertEquals("pong", new String(pong));
                }
            }
            PclServiceTest.await(() -> states.contains(true), "SSL_NOTIFY connected");
            bridge.setSocketRunning(false);
            bridge.join(5000);
            assertFalse(bridge.isAlive());
        }
    }
}
