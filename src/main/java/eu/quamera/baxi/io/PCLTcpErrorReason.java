package eu.quamera.baxi.io;

/** Error codes that can be sent in the TCP communication error callback
 *
 */
public enum PCLTcpErrorReason {
    Init(),
    /**
     * Timeout comes from socket read timeouts; Receive covers other read failures.
     */
    Timeout(),
    Receive(),
    MessageLength,
    SocketListenError,
    Close,
    Send
}
