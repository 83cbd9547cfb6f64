package terminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	/**
	 * The "usb" link: DLE STX, the frame with each DLE doubled, DLE ETX, then the LRC (the XOR of
	 * the frame, DLE and ETX). The receiver answers ACK, or NAK on a wrong LRC and the frame is sent
	 * again; after the ACK the sender ends with EOT. Frames and answers share one stream each way,
	 * so a link is one instance, built with the stream that it answers on.
	 */
	class Usb implements Framing
	{
		private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, DLE = 0x10, NAK = 0x15;

		private final OutputStream link;
		private final BlockingQueue<Integer> answers = new LinkedBlockingQueue<> ();

		public Usb (OutputStream link)
		{
			this.link = link;
		}

		@Override
		public byte[] read (InputStream in) throws IOException
		{
			for (int b; (b = in.read ()) >= 0; ) {
				if (b == ACK || b == NAK)
					answers.add (b);
				if (b != DLE || (b = in.read ()) != STX)
					continue;
				ByteArrayOutputStream frame = new ByteArrayOutputStream ();
				int lrc = DLE ^ ETX;
				while ((b = in.read ()) >= 0 && !(b == DLE && (b = in.read ()) == ETX)) {
					frame.write (b);
					lrc ^= b;
				}
				if (b < 0)
					break;
				boolean good = in.read () == lrc;
				control (good ? ACK : NAK);
				if (good)
					return frame.toByteArray ();
			}
			return null;
		}

		@Override
		public void write (OutputStream out, byte[] frame) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
			bytes.write (DLE);
			bytes.write (STX);
			int lrc = DLE ^ ETX;
			for (byte b : frame) {
				if (b == DLE)
					bytes.write (DLE);
				bytes.write (b);
				lrc ^= b & 0xFF;
			}
			bytes.write (DLE);
			bytes.write (ETX);
			bytes.write (lrc);
			for (int tries = 0; tries < 3; tries++) {
				answers.clear ();
				synchronized (link) {
					out.write (bytes.toByteArray ());
					out.flush ();
				}
				try {
					Integer answer = answers.poll (2, TimeUnit.SECONDS);
					if (answer != null && answer == ACK) {
						control (EOT);
						return;
					}
				} catch (InterruptedException e) {
					throw new IOException (e);
				}
			}
			throw new IOException ("no ACK");
		}

		private void control (int b) throws IOException
		{
			synchronized (link) {
				link.write (b);
				link.flush ();
			}
		}
	}
}
