package terminal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part of the card terminal stand-in: how its DFS13 frames travel on a link.
 */
public interface Framing
{
	/** The next frame, empty for a keep-alive, null at the end of the stream. */
	byte[] read (InputStream in) throws IOException;

	void write (OutputStream out, byte[] frame) throws IOException;

	/** The "ip" link: a two byte big-endian length, then the frame. */
	Framing TCP = new Framing ()
	{
		@Override
		public byte[] read (InputStream in) throws IOException
		{
			DataInputStream data = new DataInputStream (in);
			int length;
			try {
				length = data.readUnsignedShort ();
			} catch (EOFException e) {
				return null;
			}
			byte[] frame = new byte [length];
			data.readFully (frame);
			return frame;
		}

		@Override
		public void write (OutputStream out, byte[] frame) throws IOException
		{
			DataOutputStream data = new DataOutputStream (out);
			data.writeShort (frame.length);
			data.write (frame);
			data.flush ();
		}
	};
}
