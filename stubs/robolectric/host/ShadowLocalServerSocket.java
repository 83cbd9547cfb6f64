package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Part of the host: Android's local server socket, which Robolectric lacks, over the JVM's UNIX
 * domain sockets (see ShadowLocalSocket). Once closed, a blocked accept() throws
 * SocketException. Registered in robolectric.properties.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket
{
	private ServerSocketChannel channel;

	@Implementation
	protected void __constructor__ (String name) throws IOException
	{
		UnixDomainSocketAddress address = ShadowLocalSocket.address (name);
		Files.deleteIfExists (address.getPath ());
		channel = ServerSocketChannel.open (StandardProtocolFamily.UNIX);
		channel.bind (address);
	}

	@Implementation
	protected LocalSocket accept () throws IOException
	{
		LocalSocket socket = new LocalSocket ();
		try {
			((ShadowLocalSocket) Shadow.extract (socket)).channel = channel.accept ();
		} catch (ClosedChannelException e) {
			throw new SocketException ("closed");
		}
		return socket;
	}

	@Implementation
	protected FileDescriptor getFileDescriptor ()
	{
		// This shadow always gives null here, unlike Android, whose LocalServerSocket returns the
		// listening socket's file descriptor.
		return null;
	}

	@Implementation
	protected void close () throws IOException
	{
		if (!channel.isOpen ())
			return;
		Path path = ((UnixDomainSocketAddress) channel.getLocalAddress ()).getPath ();
		channel.close ();
		Files.deleteIfExists (path);
	}
}
