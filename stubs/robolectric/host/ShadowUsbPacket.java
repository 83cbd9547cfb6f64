package host;

import android.hardware.usb.UsbRequest;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

/**
 * Part of the host: Robolectric's USB request, which completes only once its whole buffer is
 * filled. As on a device, a request on an IN endpoint completes with the packet that arrives,
 * however short. Registered in robolectric.properties.
 */
@Implements(UsbRequest.class)
public class ShadowUsbPacket extends ShadowUsbRequest
{
	/**
	 * Blocks until data arrives, unlike Android's queue, which returns at once.
	 */
	@Implementation
	protected boolean queue (ByteBuffer buffer, int length)
	{
		try {
			Field field = ShadowUsbRequest.class.getDeclaredField ("incomingDataPipedInputStream");
			field.setAccessible (true);
			byte[] packet = new byte [length];
			int read = ((PipedInputStream) field.get (this)).read (packet, 0, length);
			if (read < 0)
				return false;
			buffer.put (packet, 0, read);
			return true;
		} catch (IOException | ReflectiveOperationException e) {
			return false;
		}
	}
}
