/*
 * Base type for DFS-13 terminal frames, holding the command byte, the frame bytes and their
 * length, which each subclass constructor fills in. createMessageFromITU is the entry point for
 * received frames: it picks a subclass from the first byte. getName later maps the stored command
 * back to a label for logging. The serialisation methods throw NotImplementedException unless a
 * subclass overrides them, as the reset-timer message does for getByteArray.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.NotImplementedException;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13Message extends Message
{
    // terminal command
    protected byte _cmd;

    /**
     * The local-mode, print-text and response constructors copy the received frame here with the
     * command byte at index 0. The reset-timer constructor keeps the caller's array, and SEND_DATA
     * payloads arrive without the command byte.
     */
    protected byte[] _data;

    protected GuiCommand _GuiCmd;

    /**
     * keep data length of message
     */
    protected int _dataLength;

    /**
     * Throws by default, as do the other getByteArray and getLength; only subclasses that override
     * them can be serialised or measured.
     */
    public void getByteArray(byte[] data)
    {
        throw new NotImplementedException();
    }

    public byte[] getByteArray()
    {
        throw new NotImplementedException();
    }

    /**
     * Returns the internal array itself, so callers share it with this message.
     */
    byte[] getData()
    {
        return _data;
    }

    public byte getCmd()
    {
        return _cmd;
    }

    /**
     * Construct the DFS-13 Messaging Class from the Base Class.
     * 
     * @param msgType message type
     */
    public DFS13Message(Type msgType) {
        super(msgType);
    }

    public int getLength()
    {
        throw new NotImplementedException();
    }

    /**
     * Returns a String that explains the message type.
     * 
     * @return Explaining string.
     */
    @Override
    public String getName()
    {
        String messageName = null;
        // A switch on a byte works because every Cmd constant is a byte compile-time constant.
        // Commands not listed, such as BIB, get the fallback label.
        switch (getCmd()) {
            case DFS13Message.Cmd.LINKLAYER_CONTROL_MESSAGE:
                messageName = "LINKLAYER_CONTROL_MESSAGE";
                break;
            case DFS13Message.Cmd.PRINT_TEXT:
                messageName = "PRINT_TEXT";
                break;
            case DFS13Message.Cmd.TRANSFER_CARD_DATA:
                messageName = "TRANSFER_CARD_DATA";
                break;
            case DFS13Message.Cmd.RESET_TIMER:
                messageName = "RESET_TIMER";
                break;
            case DFS13Message.Cmd.LOCAL_MODE:
                messageName = "LOCAL_MODE";
                break;
            case DFS13Message.Cmd.DISPLAY_TEXT:
                messageName = "DISPLAY_TEXT: " + getDisplayText();
                break;
            case DFS13Message.Cmd.BARCODE_READER_TEXT:
                messageName = "BARCODE_READER_TEXT";
                break;
            case DFS13Message.Cmd.DEVICE_ATTRIBUTE_REQUEST:
                messageName = "DAR";
                break;
            case DFS13Message.Cmd.DEVICE_ATTRIBUTE:
                messageName = "DA";
                break;
            case DFS13Message.Cmd.LAST_FINANCIAL_RESULT:
                messageName = "LAST_FINANCIAL_RESULT";
                break;
            case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE:
                messageName = "SRR";
                break;
            case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE_TLD:
                messageName = "SRR_TLD";
                break;
            case DFS13Message.Cmd.ADMINISTRATION:
                messageName = "ADMINISTRATION";
                break;
            case DFS13Message.Cmd.TRANSFER_AMOUNT:
                messageName = "TRANSFER_AMOUNT";
                break;
            case DFS13Message.Cmd.SEND_DATA:
                // Relies on any message whose command is SEND_DATA being a DFS13SendDataMessage;
                // any other subclass with that command would throw ClassCastException here.
                messageName = "SEND_DATA: " + ((DFS13SendDataMessage)this).getSendDataCode().getValue();
                break;
            case DFS13Message.Cmd.STANDARD_RESP:
                messageName = "SR";
                break;
            default:
                messageName = "Unknown terminal cmd";

        }

        return messageName;
    }

    public static DFS13Message createMessageFromITU(Type msgType, byte[] data, int length)
    {
        DFS13Message dfs13Msg = null;
        // data must hold at least one byte, and its first byte chooses the subclass. Every branch
        // creates an object, so the result is never null.
        switch (data[0]) {
            case DFS13Message.Cmd.PRINT_TEXT:
                dfs13Msg = new DFS13PrintTextMessage(data, length);
                break;
            case DFS13Message.Cmd.RESET_TIMER:
                dfs13Msg = new DFS13ResetTimerMessage(data, length);
                break;
            case DFS13Message.Cmd.LOCAL_MODE:
                dfs13Msg = new DFS13LocalModeMessage(data, length);
                break;
            case DFS13Message.Cmd.DISPLAY_TEXT:
                dfs13Msg = new DFS13DisplayTextMessage(data, length);
                break;
            case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE:
                dfs13Msg = new DFS13StatusRequestResponseMessage(data, length);
                break;
            case DFS13Message.Cmd.BARCODE_READER_TEXT:
                dfs13Msg = new DFS13BarcodeReader(data, length);
                break;
            case DFS13Message.Cmd.DEVICE_ATTRIBUTE_REQUEST:
                dfs13Msg = new DFS13DeviceAttributeRequest(data, length);
                break;
            case DFS13Message.Cmd.LAST_FINANCIAL_RESULT:
                dfs13Msg = new DFS13LastFinancialTransactionResult(data, length);
                break;
            case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE_TLD:
                dfs13Msg = new DFS13StatusRequestResponseTLD(data, length);
                break;
            case DFS13Message.Cmd.SEND_DATA:
                // strip the command byte
                byte[] payload = new byte[--length];
                // length was decremented first, so the payload leaves out the command byte: a
                // 6-byte frame yields a 5-byte payload copied from data[1..5], and that reduced
                // length is passed on.
                System.arraycopy(data, 1, payload, 0, length);
                dfs13Msg = new DFS13SendDataMessage(payload, length);
                break;
            case DFS13Message.Cmd.STANDARD_RESP:
                dfs13Msg = new DFS13ResponseMessage(data, length);
                break;
            default:
                // Unknown first bytes become an error control command instead of null, so callers
                // can route them like any other message.
                dfs13Msg = new ControlCommand(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME, UsrMsgType.ERROR);
                break;
        }
        return dfs13Msg;
    }

    /**
     * Rewrites six bracket-type characters to fixed character codes in place within the first i
     * bytes; the caller's array is changed, not a copy.
     */
    void convertFromISOR646(byte[] data, int i)
    {
        Conversions.replaceCharInByteArr('[', (char) 198, data, i);
        Conversions.replaceCharInByteArr('\\', (char) 216, data, i);
        Conversions.replaceCharInByteArr(']', (char) 197, data, i);
        Conversions.replaceCharInByteArr('{', (char) 230, data, i);
        Conversions.replaceCharInByteArr('|', (char) 248, data, i);
        Conversions.replaceCharInByteArr('}', (char) 229, data, i);
    }

    /**
     * dfs-13 transfer only command types
     */
    public static class Cmd
    {
        /**
         * dfs-13 only, transfer only to pinpad, unsolicited request to perform
         * internal system test
         */
        public static final byte BIB = (byte) 0xAA;

        /** pos to terminal */
        public static final byte TRANSFER_AMOUNT = (byte) 0x51;

        /**
         * terminal to POS
         */
        public static final byte TRANSFER_CARD_DATA = (byte) 0x52;

        /**
         * ITU-T
         */
        public static final byte ADMINISTRATION = (byte) 0x53;

        /**
         * Wincor-Nixdorf only, terminal to POS
         */
        public static final byte STANDARD_RESP = (byte) 0x5B;

        /**
         * ITU-T
         */
        public static final byte SEND_DATA = (byte) 0x49;

        /**
         * ITU-T
         */
        public static final byte LINKLAYER_CONTROL_MESSAGE = (byte) 0x01;

        /**
         * ITU-T
         */
        public static final byte PRINT_TEXT = (byte) 0x42;

        /**
         * The cast stores this as a negative byte, and comparisons still match because data[0] and
         * _cmd are bytes too.
         */
        public static final byte BARCODE_READER_TEXT = (byte) 0xBC;

        /**
         * ITU-T
         */
        public static final byte RESET_TIMER = (byte) 0x43;

        /**
         * Also the first byte of every local-mode template frame.
         */
        public static final byte LOCAL_MODE = (byte) 0x44;

        public static final byte DISPLAY_TEXT = (byte) 0x41;

        public static final byte DEVICE_ATTRIBUTE_REQUEST = (byte) 0x60;

        public static final byte DEVICE_ATTRIBUTE = (byte) 0x61;

        /**
         * Wincor Nixdorf - Local Mode only
         */
        public static final byte LAST_FINANCIAL_RESULT = (byte) 0x45;

        /**
         * Wincor Nixdorf
         */
        public static final byte STATUS_REQUEST_RESPONSE = (byte) 0x62;

        /**
         * Wincor Nixdorf
         */
        public static final byte STATUS_REQUEST_RESPONSE_TLD = (byte) 0x63;
    }
}
