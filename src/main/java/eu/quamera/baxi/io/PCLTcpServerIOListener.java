package eu.quamera.baxi.io;

/** This interface is used to get callbacks from the TCP communication
 *
 */
public interface PCLTcpServerIOListener {

    /**
     * This method will be called whenever a log will be sent from the TCP communication class.
     * @param message the message string sent
     */
    public void sendLog(String message);

    /**
     * This method will be called whenever a buffer of data will be sent from the TCP
     * communication class.
     * @param dataBuffer buffer data
     */
    public void sendToLinkLayer(byte[] dataBuffer);

    /**
     * This method will be called whenever a notification will be sent from the TCP
     * communication class.
     * @param notificationType the notification type sent
     */
    public void sendNotificationToLinkLayer(PCLTcpNotificationType notificationType);

    /**
     * This method will be called whenever an error will be sent from the TCP
     * communication class.
     * @param errorReason error reason
     * @param errorText error description
     */
    public void sendErrorToLinkLayer(PCLTcpErrorReason errorReason, String errorText);

}
