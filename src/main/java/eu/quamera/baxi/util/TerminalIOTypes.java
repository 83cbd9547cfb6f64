package eu.quamera.baxi.util;

public class TerminalIOTypes {
    /*
     * Names of the connection types (ip/bluetooth serial/usb)
     * through which the terminal can be reached.
     * */
    static public final String TCPIP = "ip";
    static public final String BLUETOOTH = "ingenico";
    static public final String USB = "usb";
}
