package host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: Android's local (UNIX domain) sockets, which Robolectric lacks, as the JVM's
 * UNIX domain sockets. A name of Android's abstract namespace is a socket file in a folder of this
 * JVM's own. Registered in robolectric.properties.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket
{
	private static Path folder;

	SocketChannel channel;

	static synchronized UnixDomainSocketAddress address (String name) throws IOException
	{
		if (folder == null)
			folder = Files.createTempDirectory ("android-local");
		return UnixDomainSocketAddress.of (folder.resolve (name));
	}

	@Implementation
	protected void connect (LocalSocketAddress endpoint) throws IOException
	{
		channel = SocketChannel.open (StandardProtocolFamily.UNIX);
		channel.connect (address (endpoint.getName ()));
	}

	/** Every peer is this process: the socket files lie in a folder of this JVM's own. */
	@Implementation
	protected Credentials getPeerCredentials () throws IOException
	{
		// Always this process's pid, and its uid doubles as the gid; Android reports the connected
		// peer's own credentials.
		return new Credentials ((int) ProcessHandle.current ().pid (), Process.myUid (), Process.myUid ());
	}

	@Implementation
	protected InputStream getInputStream () throws IOException
	{
		return new InputStream () {
			@Override
			public int read () throws IOException
			{
				byte[] one = new byte [1];
				return read (one, 0, 1) < 0 ? -1 : one [0] & 0xFF;
			}

			@Override
			public int read (byte[] b, int off, int len) throws IOException
			{
				return len == 0 ? 0 : channel.read (ByteBuffer.wrap (b, off, len));
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream () throws IOException
	{
		return new OutputStream () {
			@Override
			public void write (int b) throws IOException
			{
				write (new byte [] {(byte) b}, 0, 1);
			}

			@Override
			public void write (byte[] b, int off, int len) throws IOException
			{
				for (ByteBuffer buffer = ByteBuffer.wrap (b, off, len); buffer.hasRemaining (); )
					channel.write (buffer);
			}
		};
	}

	@Implementation
	protected void shutdownInput () throws IOException
	{
		channel.shutdownInput ();
	}

	@Implementation
	protected void shutdownOutput () throws IOException
	{
		channel.shutdownOutput ();
	}

	@Implementation
	protected void close () throws IOException
	{
		if (channel != null)
			channel.close ();
	}
}
