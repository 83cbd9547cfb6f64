/*
 * Wraps one EnCommand code as a CONTROL_COMMAND message tagged with a user message type, so
 * internal events such as terminal, host, socket and USB failures travel like other messages.
 * getName gives a label for the carried command. EnCommand fixes an integer code per constant and
 * maps that code back to its name through toString.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * This class represents a low level message of: {@link Message.Type#CONTROL_COMMAND}
 * In this class all control commands is defined and book keeped.
 */
public class ControlCommand extends DFS13Message {

    /**
     * The command this message carries; it is set once in the constructor and not changed in this
     * class.
     */
    private EnCommand _ctrlCmd;

    public EnCommand getctrlCmd() {
        return _ctrlCmd;
    }

    /**
     * Passes the CONTROL_COMMAND type to DFS13Message, then stores the user message type in the
     * inherited field and the command in this class.
     */
    public ControlCommand(EnCommand ctrlCmd, Message.UsrMsgType usrMsgType) {

        super(Message.Type.CONTROL_COMMAND);

        _usrMsgType = usrMsgType;
        _ctrlCmd = ctrlCmd;

    }

    /**
     * Maps the command to a label. Host, terminal and app related commands get a C_CMD_ prefix,
     * while socket and USB commands use their bare names. TERMINAL_READY, the MSGROUTER_ values
     * and PROTOCOL_COLLISION have no case and fall to the default label. A null command makes the
     * switch throw NullPointerException.
     */
    @Override
    public String getName() {

        String retVal;
        switch (getctrlCmd()) {
            case SEND_LOW_LEVEL_FAIL:
                retVal = "C_CMD_SEND_LOW_LEVEL_FAIL";
                break;
            case OBSOLETE_TERMINAL_VERSION:
                retVal = "C_CMD_OBSOLETE_TERMINAL_VERSION";
                break;
            case UNEXPECTED_TERMINAL_FRAME:
                retVal = "C_CMD_UNEXPECTED_TERMINAL_FRAME";
                break;
            case NO_RESPONSE_FROM_TERMINAL:
                retVal = "C_CMD_NO_RESPONSE_FROM_TERMINAL";
                break;
            case HOST_NO_RESPONSE:
                retVal = "C_CMD_HOST_NO_RESPONSE";
                break;
            case HOST_CONNECT_FAILED:
                retVal = "C_CMD_HOST_CONNECT_FAILED";
                break;
            case HOST_SEND_FAIL:
                retVal = "C_CMD_HOST_SEND_FAIL";
                break;
            case HOST_DISCONNECT_REQ:
                retVal = "C_CMD_HOST_DISCONNECT_REQ";
                break;
            case BAXI_LOCKED:
                retVal = "C_CMD_BAXI_LOCKED";
                break;
            case UNKNOWN_TERMINAL_FRAME:
                retVal = "C_CMD_UNKNOWN_TERMINAL_FRAME";
                break;
            case MAXIMUM_APP_RESENDS:
                retVal = "C_CMD_MAXIMUM_APP_RESENDS";
                break;
            // From here on the label equals the constant name with no prefix; for example,
            // SOCKET_TIMEOUT gives SOCKET_TIMEOUT.
            case SOCKET_CLIENT_CONNECTED:
                retVal = "SOCKET_CLIENT_CONNECTED";
                break;
            case SOCKET_CLIENT_DISCONNECTED:
                retVal = "SOCKET_CLIENT_DISCONNECTED";
                break;
            case SOCKET_RECEIVE_GENERAL_ERROR:
                retVal = "SOCKET_RECEIVE_GENERAL_ERROR";
                break;
            case SOCKET_TIMEOUT:
                retVal = "SOCKET_TIMEOUT";
                break;
            case SOCKET_SOCKET_ERROR:
                retVal = "SOCKET_SOCKET_ERROR";
                break;
            case SOCKET_MESSAGE_LENGTH_ERROR:
                retVal = "SOCKET_MESSAGE_LENGTH_ERROR";
                break;
            case SOCKET_SENDING_OF_MESSAGE_FAILED:
                retVal = "SOCKET_SENDING_OF_MESSAGE_FAILED";
                break;
            case SOCKET_CONNECTION_ERROR:
                retVal = "SOCKET_CONNECTION_ERROR";
                break;
            case TERMINAL_REBOOT_DETECTED:
                retVal = "TERMINAL_REBOOT_DETECTED";
                break;
            case USB_DEVICE_NOT_FOUND:
                retVal = "USB_DEVICE_NOT_FOUND";
                break;
            case USB_SCAN_FAILED:
                retVal = "USB_SCAN_FAILED";
                break;
            case USB_READ_FAILED:
                retVal = "USB_READ_FAILED";
                break;
            case USB_WRITE_FAILED:
                retVal = "USB_WRITE_FAILED";
                break;
            case USB_CONNECTION_FAILED:
            	retVal = "USB_CONNECTION_FAILED";
            	break;
            case USB_GENERAL_ERROR:
            	retVal = "USB_GENERAL_ERROR";
            	break;
            // Reached by every constant without its own case, for example TERMINAL_READY or
            // MSGROUTER_TIMEOUT.
            default:
                retVal = "unknown C_CMD_cmd";
        }
        return retVal;
    }

    /**
     * Control command codes numbered 0 to 33 in declaration order; getValue exposes the number and
     * toString maps it back to the name.
     */
    public enum EnCommand {

        SEND_LOW_LEVEL_FAIL(0),
        NO_RESPONSE_FROM_TERMINAL(1),
        UNEXPECTED_TERMINAL_FRAME(2),
        UNKNOWN_TERMINAL_FRAME(3),
        HOST_DISCONNECT_REQ(4),
        HOST_NO_RESPONSE(5),
        HOST_CONNECT_FAILED(6),
        HOST_SEND_FAIL(7),
        TERMINAL_READY(8),
        OBSOLETE_TERMINAL_VERSION(9),
        MAXIMUM_APP_RESENDS(10),
        BAXI_LOCKED(11),
        MSGROUTER_GENERAL_ERROR(12),
        MSGROUTER_TIMEOUT(13),
        MSGROUTER_SOCKET_ERROR(14),
        MSGROUTER_MESSAGE_LENGTH_ERROR(15),
        MSGROUTER_SENDING_OF_MESSAGE_FAILED(16),
        MSGROUTER_CONNECTION_ERROR(17),
        SOCKET_CLIENT_CONNECTED(18),
        SOCKET_CLIENT_DISCONNECTED(19),
        SOCKET_RECEIVE_GENERAL_ERROR(20),
        SOCKET_TIMEOUT(21),
        SOCKET_SOCKET_ERROR(22),
        SOCKET_MESSAGE_LENGTH_ERROR(23),
        SOCKET_SENDING_OF_MESSAGE_FAILED(24),
        SOCKET_CONNECTION_ERROR(25),
        TERMINAL_REBOOT_DETECTED(26),
        USB_DEVICE_NOT_FOUND(27),
        USB_SCAN_FAILED(28),
        USB_READ_FAILED(29),
        USB_WRITE_FAILED(30),
        USB_CONNECTION_FAILED(31),
        USB_GENERAL_ERROR(32),
        PROTOCOL_COLLISION(33);

        /**
         * Numeric code fixed per constant; each value from 0 to 33 is used exactly once.
         */
        private int code;

        EnCommand(int value) {
            code = value;
        }

        public int getValue() {
            return code;
        }

        /**
         * Switches on the numeric code rather than on the constant, so the text follows the
         * number: code 21 yields SOCKET_TIMEOUT. Every listed case returns the same text as the
         * constant's own name.
         */
        @Override
        public String toString() {
            String retStr;
            switch (code) {
                case 0:
                    retStr = "SEND_LOW_LEVEL_FAIL";
                    break;

                case 1:
                    retStr = "NO_RESPONSE_FROM_TERMINAL";
                    break;

                case 2:
                    retStr = "UNEXPECTED_TERMINAL_FRAME";
                    break;

                case 3:
                    retStr = "UNKNOWN_TERMINAL_FRAME";
                    break;

                case 4:
                    retStr = "HOST_DISCONNECT_REQ";
                    break;

                case 5:
                    retStr = "HOST_NO_RESPONSE";
                    break;

                case 6:
                    retStr = "HOST_CONNECT_FAILED";
                    break;

                case 7:
                    retStr = "HOST_SEND_FAIL";
                    break;

                case 8:
                    retStr = "TERMINAL_READY";
                    break;

                case 9:
                    retStr = "OBSOLETE_TERMINAL_VERSION";
                    break;

                case 10:
                    retStr = "MAXIMUM_APP_RESENDS";
                    break;

                case 11:
                    retStr = "BAXI_LOCKED";
                    break;

                case 12:
                    retStr = "MSGROUTER_GENERAL_ERROR";
                    break;

                case 13:
                    retStr = "MSGROUTER_TIMEOUT";
                    break;

                case 14:
                    retStr = "MSGROUTER_SOCKET_ERROR";
                    break;

                case 15:
                    retStr = "MSGROUTER_MESSAGE_LENGTH_ERROR";
                    break;

                case 16:
                    retStr = "MSGROUTER_SENDING_OF_MESSAGE_FAILED";
                    break;

                case 17:
                    retStr = "MSGROUTER_CONNECTION_ERROR";
                    break;

                case 18:
                    retStr = "SOCKET_CLIENT_CONNECTED";
                    break;

                case 19:
                    retStr = "SOCKET_CLIENT_DISCONNECTED";
                    break;

                case 20:
                    retStr = "SOCKET_RECEIVE_GENERAL_ERROR";
                    break;

                case 21:
                    retStr = "SOCKET_TIMEOUT";
                    break;

                case 22:
                    retStr = "SOCKET_SOCKET_ERROR";
                    break;

                case 23:
                    retStr = "SOCKET_MESSAGE_LENGTH_ERROR";
                    break;

                case 24:
                    retStr = "SOCKET_SENDING_OF_MESSAGE_FAILED";
                    break;

                case 25:
                    retStr = "SOCKET_CONNECTION_ERROR";
                    break;

                case 26:
                    retStr = "TERMINAL_REBOOT_DETECTED";
                    break;
                    
                case 27:
                    retStr = "USB_DEVICE_NOT_FOUND";
                    break;
                    
                case 28:
                    retStr = "USB_SCAN_FAILED";
                    break;
                    
                case 29:
                    retStr = "USB_READ_FAILED";
                    break;
                    
                case 30:
                    retStr = "USB_WRITE_FAILED";
                    break;
                    
                case 31:
                    retStr = "USB_CONNECTION_FAILED";
                    break;
                    
                case 32:
                    retStr = "USB_GENERAL_ERROR";
                    break;
                    
                case 33:
                    retStr = "PROTOCOL_COLLISION";
                    break;
                    
                // Not reached by any constant, since every code from 0 to 33 has a case; it would
                // give an empty string.
                default:
                    retStr = "";
                    break;
            }
            return retStr;
        }
    }
}
