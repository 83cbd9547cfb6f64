package eu.quamera.baxi.io;

/** Notifications that can be sent from the TCP communication
 *
 */
public enum PCLTcpNotificationType {

    /**
     * CONNECTED is sent after each accept; DISCONNECTED whenever the current connection closes.
     */
    SOCKET_CLIENT_CONNECTED,
    SOCKET_CLIENT_DISCONNECTED

}
