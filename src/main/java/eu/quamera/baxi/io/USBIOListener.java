package eu.quamera.baxi.io;

/** This interface is used to get callbacks from the USB communication
 *
 */
public interface USBIOListener {

    /**
     * Called with a log line from the USB communication class.
     */
    public void sendLog(String message);

    /**
     * Called with each block of bytes read from the terminal.
     */
    public void sendToLinkLayer(byte[] dataBuffer);

    /**
     * Called when the terminal's device is opened or closed.
     */
    public void sendNotificationToLinkLayer(USBNotificationType notificationType);

    /**
     * Called when the USB communication fails.
     */
    public void sendErrorToLinkLayer(USBErrorReason errorReason, String errorText);

}
