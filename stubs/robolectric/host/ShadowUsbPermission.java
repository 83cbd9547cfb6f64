package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Part of the host: Robolectric's USB manager, with the permission dialog that it lacks, where the
 * user allows the device, or refuses it when told to: the permission is granted or not, and the
 * request's PendingIntent is sent with the device and the answer, as Android sends it. It keeps
 * the last connection that the app opened to each device, where a device stand-in plugs in.
 * Registered in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager
{
	private static final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<> ();

	/** The last connection that the app opened to the device, or null. */
	public static UsbDeviceConnection opened (UsbDevice device)
	{
		return opened.get (device.getDeviceName ());
	}

	@Implementation
	protected UsbDeviceConnection openDevice (UsbDevice device)
	{
		UsbDeviceConnection connection = super.openDevice (device);
		opened.put (device.getDeviceName (), connection);
		return connection;
	}

	/** Set, the user refuses the device of the next request instead. */
	public static volatile boolean refuse;

	/**
	 * Answers at once without a dialog, unlike Android, which asks the user and sends the intent
	 * later.
	 */
	@Implementation
	protected void requestPermission (UsbDevice device, PendingIntent pi)
	{
		boolean granted = !refuse;
		refuse = false;
		if (granted)
			grantPermission (device);
		try {
			pi.send (RuntimeEnvironment.getApplication (), 0, new Intent ()
				.putExtra (UsbManager.EXTRA_DEVICE, device)
				.putExtra (UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException (e);
		}
	}
}
