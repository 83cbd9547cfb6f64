package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB serial library's port (not served): the device's first interface with a
 * bulk IN and a bulk OUT endpoint carries the bytes. Writes are bulk transfers on the OUT endpoint;
 * reads take what a USB request on the IN endpoint has received, waiting at most the timeout.
 */
public class UsbSerialPort
{
	private static final int END = -1;

	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface dataInterface;
	private UsbEndpoint out;
	private UsbRequest request;
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<> ();

	/**
	 * In the library, UsbSerialPort is an interface that a driver implements for each chip family.
	 * In this stub it is a class built from the device alone, and open claims the first interface
	 * that has both a bulk IN and a bulk OUT endpoint.
	 */
	public UsbSerialPort (UsbDevice device)
	{
		this.device = device;
	}

	public void open (UsbDeviceConnection connection) throws IOException
	{
		UsbEndpoint in = null;
		for (int i = 0; i < device.getInterfaceCount () && dataInterface == null; i++) {
			UsbInterface candidate = device.getInterface (i);
			in = out = null;
			for (int e = 0; e < candidate.getEndpointCount (); e++) {
				UsbEndpoint endpoint = candidate.getEndpoint (e);
				if (endpoint.getType () == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection () == UsbConstants.USB_DIR_IN)
						in = endpoint;
					else
						out = endpoint;
				}
			}
			if (in != null && out != null && connection.claimInterface (candidate, true))
				dataInterface = candidate;
		}
		UsbRequest inRequest = new UsbRequest ();
		if (dataInterface == null || !inRequest.initialize (connection, in))
			throw new IOException ("no bulk data interface on " + device.getDeviceName ());
		this.connection = connection;
		request = inRequest;
		Thread reader = new Thread (() -> {
			ByteBuffer buffer = ByteBuffer.allocate (1);
			while (inRequest.queue (buffer) && connection.requestWait () != null) {
				received.add (buffer.get (0) & 0xFF);
				buffer.clear ();
			}
			received.add (END);
		}, "UsbSerialPort " + device.getDeviceName ());
		reader.setDaemon (true);
		reader.start ();
	}

	/** The bytes received so far, up to dest.length; 0 when none came within the timeout. */
	public int read (byte[] dest, int timeout) throws IOException
	{
		try {
			Integer next = received.poll (timeout, TimeUnit.MILLISECONDS);
			int length = 0;
			while (next != null && next != END) {
				dest [length++] = next.byteValue ();
				next = (length < dest.length) ? received.poll () : null;
			}
			if (next != null) {
				received.add (END);
				if (length == 0)
					throw new IOException ("port closed");
			}
			return length;
		} catch (InterruptedException e) {
			Thread.currentThread ().interrupt ();
			throw new IOException (e);
		}
	}

	public int write (byte[] src, int timeout) throws IOException
	{
		UsbDeviceConnection c = connection;
		int length = (c != null) ? c.bulkTransfer (out, src, src.length, timeout) : -1;
		if (length < 0)
			throw new IOException ("write failed");
		return length;
	}

	public void close () throws IOException
	{
		if (connection == null)
			throw new IOException ("already closed");
		request.close ();
		connection.releaseInterface (dataInterface);
		connection = null;
	}
}
