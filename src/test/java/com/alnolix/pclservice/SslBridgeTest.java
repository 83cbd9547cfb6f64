/*
 * Checks the service's TLS bridge end to end. keytool makes a key store for the bridge, exports
 * its certificate as PEM, and makes a second unrelated key store. The service starts with the
 * bridge's store, password and PEM named in its extras, and the activated IP terminal asks for
 * SSL. A client holding and trusting the bridge's certificate connects to SSL_PORT, and text must
 * pass both ways between it and the socket given to addDynamicBridge. A client with the other
 * certificate must then get no relay, and two receivers record the SSL_NOTIFY flags and the link
 * states in order.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

/** The service's SSL bridge relays an IP terminal's TLS connection to the PCL stack, both ways. */
@RunWith(AndroidHostRunner.class)
public class SslBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs keytool from the running JDK's java.home with its output on the test console, and
     * asserts exit code 0.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A client of the bridge with the key store's certificate, trusting the given store (its own when null). */
    private static SSLSocket client(File keys, KeyStore trusted) throws Exception {
        // With trusted null the client trusts its own store; in the first use that is the bridge's
        // store, so both ends present the same certificate and each trusts it.
        KeyStore store = load(keys);
        KeyManagerFactory clientKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        clientKeys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted != null ? trusted : store);
        // Pins TLSv1.2 for the handshake.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(clientKeys.getKeyManagers(), trust.getTrustManagers(), null);
        // Up to 101 connect attempts 50 ms apart, about 5 s, because the service may not be
        // listening yet; the 101st ConnectException is rethrown.
        for (int i = 0; ; i++) {
            try {
                SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), PclService.SSL_PORT);
                // A 10 s read timeout makes a missing reply fail rather than hang.
                socket.setSoTimeout(10000);
                return socket;
            } catch (java.net.ConnectException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    private static KeyStore load(File keys) throws Exception {
        // Reads the PKCS12 files keytool wrote, with the same password.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }

    /**
     * The service, started for an IP terminal that asks for SSL, with the key and trust stores in
     * its extras, bridges the terminal's TLS connection to the PCL stack; an untrusted client gets
     * no relay.
     */
    @Test
    public void sslTerminalIsBridgedAndAnUntrustedOneRefused() throws Exception {
        // The stores are written under the app's files directory, as the extras carry only file
        // names.
        File dir = app.getFilesDir();
        File keys = new File(dir, "bridge.p12");
        File stranger = new File(dir, "stranger.p12");
        // Self-signed RSA key, valid for two days.
        keytool("-genkeypair", "-alias", "bridge", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=bridge",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret");
        // -rfc writes the certificate as PEM, the file named in SSL_TRUST_STORE.
        keytool("-exportcert", "-rfc", "-alias", "bridge", "-keystore", keys.getPath(), "-storepass", "secret",
                "-file", new File(dir, "bridge.pem").getPath());
        // A separate self-signed key whose certificate is absent from bridge.pem.
        keytool("-genkeypair", "-alias", "stranger", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stranger",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", stranger.getPath(), "-storepass", "secret");
        List<Boolean> ssl = new CopyOnWriteArrayList<>();
        List<String> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ssl.add(intent.getBooleanExtra("SSL_STATE", false));
            }
        }, new IntentFilter("com.alnolix.pclservice.intent.action.SSL_NOTIFY"), Context.RECEIVER_NOT_EXPORTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // true marks the IP terminal as asking for SSL.
        assertTrue(new PclUtilities(app, app.getPackageName(), "pairing_addr.txt")
                .new IpTerminal("desk5000", "127.0.0.1", "00:aa:bb:cc:dd:ee", true).activate());

        Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
                .putExtra("FILE_NAME", "pairing_addr.txt").putExtra("SSL_KEY_STORE", "bridge.p12")
                .putExtra("SSL_KEY_STORE_PASSWORD", "secret").putExtra("SSL_TRUST_STORE", "bridge.pem");
        ServiceController<PclService> controller = Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
        try (ServerSocket ecr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controller.get().addDynamicBridge(ecr.getLocalPort(), 1);
            ecr.setSoTimeout(10000);
            try (SSLSocket tls = client(keys, null)) {
                tls.startHandshake();
                // The bridge connection is awaited only after the TLS handshake.
                try (Socket relayed = ecr.accept()) {
                    assertEquals("ping", PclServiceTest.relay(tls, relayed, "ping"));
                    assertEquals("pong", PclServiceTest.relay(relayed, tls, "pong"));
                }
                // Exactly one SSL_NOTIFY true and one CONNECTED are expected.
                PclServiceTest.await(() -> ssl.equals(List.of(true)) && states.equals(List.of("CONNECTED")), "SSL_NOTIFY true, linked");
            }
            // Closing the TLS client should end the link with a second state.
            PclServiceTest.await(() -> states.size() == 2, "link down");

            // This client trusts the bridge's store, so the failure it meets comes from the bridge
            // refusing its certificate.
            try (SSLSocket untrusted = client(stranger, load(keys))) {
                untrusted.startHandshake();
                untrusted.getOutputStream().write("ping".getBytes());
                untrusted.getInputStream().read();
                // fail throws AssertionError, which the IOException catch below does not take.
                fail("an untrusted client was relayed");
            } catch (IOException refused) {
                // The refusal must add a false SSL_NOTIFY after the earlier true.
                PclServiceTest.await(() -> ssl.equals(List.of(true, false)), "SSL_NOTIFY false");
            }
            // The refused client must add no link state.
            assertEquals(List.of("CONNECTED", "DISCONNECTED"), states);
        } finally {
            controller.destroy();
        }
    }
}
