/*
 * Common contract through which the link layer drives a terminal transport, whether a TCP listener
 * or a USB device.
 */
package eu.quamera.baxi.io;

public abstract class TerminalIO 
{
	public abstract boolean close(boolean waitAndClean);

	public abstract boolean connect();
	
	public abstract boolean disconnect();
	
	public abstract void dispose ();
	
	public abstract boolean isOpen ();
	
	public abstract boolean open(int comPort, int baudRate, String deviceString);
	
	public abstract boolean sendMessage(byte[] data, int length);
}
