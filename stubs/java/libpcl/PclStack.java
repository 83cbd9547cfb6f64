package libpcl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the native PCL stack (the service's native library, not here), whose natives reach
 * it through stubs/robolectric/host/NativeLibraries. There is one stack a process. It takes the
 * terminal's link from the link thread's local socket, or from an IP terminal that connects to
 * TERMINAL_PORT (directly, or through the service's SSL bridge), and carries the link's bytes both
 * ways over the last dynamic bridge, a TCP connection to 127.0.0.1:port. A link counts as linked to
 * a terminal once the terminal is heard on it: the service is told then, and when that link ends.
 * A connect request for IP terminals is encoded as records of tag, length and value.
 */
public final class PclStack extends Thread
{
	private static final String LINK = "127.0.0.1.5184";
	/** The port that IP terminals connect to, as PclService.TERMINAL_PORT. */
	private static final int TERMINAL_PORT = 5188;
	private static PclStack stack;

	private final Object service;
	private volatile boolean running = true;
	private volatile int bridgePort = -1;
	private final ServerSocket terminals;

	private PclStack (Object service, ServerSocket terminals)
	{
		super ("PclStack");
		this.service = service;
		this.terminals = terminals;
		setDaemon (true);
	}

	/** Starts the process's stack for the service; a stack that another service started ends. */
	public static synchronized boolean startPcl (Object service)
	{
		if (stack != null && stack.service == service)
			return false;
		if (stack != null)
			stopPcl (stack.service);
		stack = new PclStack (service, listen ());
		stack.start ();
		return true;
	}

	public static synchronized void stopPcl (Object service)
	{
		if (stack != null && stack.service == service) {
			stack.running = false;
			close (stack.terminals);
			stack.interrupt ();
			stack = null;
		}
	}

	public static synchronized boolean addDynamicBridge (Object service, int port, int direction)
	{
		if (stack == null || stack.service != service || port <= 0 || port > 0xFFFF)
			return false;
		stack.bridgePort = port;
		return true;
	}

	public static boolean encodeConnectRequestC (Object self, int ipAddress, byte[] name, int nameLength, byte[] mac, int macLength, int isSsl, byte[] buf, int[] encodedLength)
	{
		byte[] ip = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
		int length = 0;
		byte[][] values = {java.util.Arrays.copyOf (name, nameLength), java.util.Arrays.copyOf (mac, macLength), ip, {(byte) isSsl}};
		for (int tag = 0; tag < values.length; tag++) {
			if (values [tag].length > 0xFF || length + 2 + values [tag].length > buf.length)
				return false;
			buf [length++] = (byte) (tag + 1);
			buf [length++] = (byte) values [tag].length;
			System.arraycopy (values [tag], 0, buf, length, values [tag].length);
			length += values [tag].length;
		}
		encodedLength [0] = length;
		return true;
	}

	@Override
	public void run ()
	{
		Thread ip = new Thread (this::takeIpTerminals, "PclStack terminals");
		ip.setDaemon (true);
		ip.start ();
		while (running) {
			LocalSocket link = new LocalSocket ();
			try {
				link.connect (new LocalSocketAddress (LINK));
				carry (link.getInputStream (), link.getOutputStream ());
			} catch (IOException e) {
				pause (100);
			}
			close (link);
		}
	}

	/** IP terminals connect to TERMINAL_PORT, one link at a time, until the stack stops. */
	private void takeIpTerminals ()
	{
		while (running && terminals != null) {
			try (Socket terminal = terminals.accept ()) {
				carry (terminal.getInputStream (), terminal.getOutputStream ());
			} catch (IOException e) {
				// the stack has stopped
			}
		}
	}

	/** The stack's port for IP terminals, bound before any connect request goes out; null when it is taken. */
	private static ServerSocket listen ()
	{
		ServerSocket server = null;
		try {
			server = new ServerSocket ();
			server.setReuseAddress (true);
			server.bind (new InetSocketAddress (TERMINAL_PORT));
			return server;
		} catch (IOException e) {
			close (server);
			return null;
		}
	}

	/** Terminal to bridge here; bridge to terminal on a thread of its own, once a bridge is added. */
	private void carry (InputStream in, OutputStream out)
	{
		CompletableFuture<Socket> bridge = new CompletableFuture<> ();
		Thread back = new Thread (() -> {
			while (running && bridgePort < 0)
				if (!pause (50))
					break;
			if (!running || bridgePort < 0) {
				bridge.complete (null);
				return;
			}
			try (Socket socket = new Socket (InetAddress.getLoopbackAddress (), bridgePort)) {
				bridge.complete (socket);
				copy (socket.getInputStream (), out);
			} catch (IOException e) {
				bridge.complete (null);
			}
		}, "PclStack bridge");
		back.setDaemon (true);
		back.start ();
		boolean linked = false;
		try {
			byte[] buffer = new byte [4096];
			for (int n; (n = in.read (buffer)) >= 0; ) {
				if (!linked)
					tell (linked = true);
				Socket socket = bridgePort > 0 ? bridge.join () : bridge.getNow (null);
				if (socket != null)
					socket.getOutputStream ().write (buffer, 0, n);
			}
		} catch (IOException e) {
			// the link or the bridge has ended
		}
		back.interrupt ();
		close (bridge.getNow (null));
		if (linked)
			tell (false);
	}

	private static void copy (InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte [4096];
		for (int n; (n = in.read (buffer)) >= 0; ) {
			out.write (buffer, 0, n);
			out.flush ();
		}
	}

	/** What the native code does through JNI: calls the service's onPclStateChanged(boolean). */
	private void tell (boolean connected)
	{
		try {
			Method method = service.getClass ().getDeclaredMethod ("onPclStateChanged", boolean.class);
			method.setAccessible (true);
			method.invoke (service, connected);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException (e);
		}
	}

	private static void close (java.io.Closeable closeable)
	{
		try {
			if (closeable != null)
				closeable.close ();
		} catch (IOException e) {
			// already closed
		}
	}

	private static boolean pause (long millis)
	{
		try {
			Thread.sleep (millis);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
}
