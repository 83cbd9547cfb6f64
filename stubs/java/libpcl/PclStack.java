package libpcl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the native PCL stack (the service's native library, not here), whose natives reach
 * it through stubs/robolectric/host/NativeLibraries. It takes the terminal's link from the link
 * thread's local socket, tells the service when that link comes up and goes down, and carries the
 * link's bytes both ways over the last dynamic bridge, a TCP connection to 127.0.0.1:port. A
 * connect request for IP terminals is encoded as records of tag, length and value.
 */
public final class PclStack extends Thread
{
	private static final String LINK = "127.0.0.1.5184";
	private static final Map<Object, PclStack> stacks = new ConcurrentHashMap<> ();

	private final Object service;
	private volatile boolean running = true;
	private volatile int bridgePort = -1;

	private PclStack (Object service)
	{
		super ("PclStack");
		this.service = service;
		setDaemon (true);
	}

	public static boolean startPcl (Object service)
	{
		PclStack stack = new PclStack (service);
		if (stacks.putIfAbsent (service, stack) != null)
			return false;
		stack.start ();
		return true;
	}

	public static void stopPcl (Object service)
	{
		PclStack stack = stacks.remove (service);
		if (stack != null) {
			stack.running = false;
			stack.interrupt ();
		}
	}

	public static boolean addDynamicBridge (Object service, int port, int direction)
	{
		PclStack stack = stacks.get (service);
		if (stack == null || port <= 0 || port > 0xFFFF)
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
		while (running) {
			LocalSocket link = new LocalSocket ();
			try {
				link.connect (new LocalSocketAddress (LINK));
			} catch (IOException e) {
				close (link);
				pause (100);
				continue;
			}
			tell (true);
			carry (link);
			close (link);
			tell (false);
		}
	}

	/** Terminal to bridge here; bridge to terminal on a thread of its own, once a bridge is added. */
	private void carry (LocalSocket link)
	{
		AtomicReference<Socket> bridge = new AtomicReference<> ();
		Thread back = new Thread (() -> {
			while (running && bridgePort < 0)
				if (!pause (50))
					return;
			try (Socket socket = new Socket (InetAddress.getLoopbackAddress (), bridgePort)) {
				bridge.set (socket);
				copy (socket.getInputStream (), link.getOutputStream ());
			} catch (IOException e) {
				// the bridge or the link has ended
			}
		}, "PclStack bridge");
		back.setDaemon (true);
		back.start ();
		try {
			InputStream in = link.getInputStream ();
			byte[] buffer = new byte [4096];
			for (int n; (n = in.read (buffer)) >= 0; ) {
				Socket socket = bridge.get ();
				if (socket != null)
					socket.getOutputStream ().write (buffer, 0, n);
			}
		} catch (IOException e) {
			// the link or the bridge has ended
		}
		back.interrupt ();
		close (bridge.get ());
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
