package eu.quamera.baxi.io;

/** Error codes that can be sent in the USB communication error callback
 *
 */
public enum USBErrorReason {
    /**
     * Init is sent when there is no USB host service. Scan is sent when there is no bulk endpoint
     * pair.
     */
    Init,
    Connect,
    DeviceNotFound,
    Close,
    Read,
    Scan,
    Write
}
