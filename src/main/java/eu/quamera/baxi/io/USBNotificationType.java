package eu.quamera.baxi.io;

/** Notifications that can be sent from the USB communication
 *
 */
public enum USBNotificationType {

    /**
     * UsbWrapper sends these after a successful open and after closing an open device.
     */
    CLIENT_CONNECTED,
    CLIENT_DISCONNECTED

}
