package host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

/**
 * Part of the host: Robolectric's USB device connection, whose pipes wake a waiting reader only
 * once a second unless the writer flushes. What the app sends is flushed as it is sent, and the
 * device writes what the app reads through its request straight into that request's pipe.
 * Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection
{
	@Implementation
	protected int bulkTransfer (UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		int sent = super.bulkTransfer (endpoint, buffer, offset, length, timeout);
		try {
			pipe (this, ShadowUsbDeviceConnection.class, "outgoingDataPipedOutputStream").flush ();
		} catch (IOException e) {
			return -1;
		}
		return sent;
	}

	@Implementation
	protected int bulkTransfer (UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer (endpoint, buffer, 0, length, timeout);
	}

	/** The device's end of what the app reads through the request it queued on this connection. */
	public OutputStream toApp ()
	{
		return pipe (Shadow.extract (requestWait ()), ShadowUsbRequest.class, "incomingDataPipedOutputStream");
	}

	private static OutputStream pipe (Object shadow, Class<?> type, String name)
	{
		try {
			Field field = type.getDeclaredField (name);
			field.setAccessible (true);
			return (OutputStream) field.get (shadow);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException (e);
		}
	}
}
