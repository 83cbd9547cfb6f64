/*
 * Represents a DFS-13 local mode frame, built either from one of four fixed three-byte templates
 * for sending or from a received frame that is copied and split on semicolons. A received frame
 * keeps its whole text in _dataString and its fields in _tokens. Every field getter reads one
 * token by a fixed index through getElement, and the numeric getters turn empty or unparsable
 * tokens into 0. getLMResult combines the template, the verification method token and the status
 * bytes at indexes 1 and 2 into one result code.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13LocalModeMessage extends DFS13Message
{
    /**
     * Whole frame as text, command byte included; getLMIssuer reads characters 3 and 4 of it, and
     * getLMResultData returns it unchanged.
     */
    String _dataString = null;
    /**
     * Semicolon-separated fields of a received frame. Null for template messages and for frames
     * without ';', in which case every getElement lookup yields an empty string.
     */
    String[] _tokens = null;

    /**
     * Only the template constructor changes this, so received frames stay NOT_USED; getLMResult
     * returns 99 early only for SIMPLE_UNKNOWN.
     */
    EnLMMessageTemplate lmTemplate = EnLMMessageTemplate.NOT_USED;

    /**
     * Creates a short local mode frame from a template.
     * 
     * @param enLMMessageTemplate message template type
     */
    public DFS13LocalModeMessage(EnLMMessageTemplate enLMMessageTemplate) {
        super(Type.DFS_13_FRAME);

        lmTemplate = enLMMessageTemplate;

        // check the type of the template
        if (lmTemplate == EnLMMessageTemplate.SIMPLE_ACCEPTED_NO_UPDATE_ACC) {
            // Each template is the LOCAL_MODE command byte followed by the two status bytes that
            // getLMResult inspects at indexes 1 and 2.
            _data = new byte[] { 0x44, 0x20, 0x30 }; // ACCEPTED

        } else if (lmTemplate == EnLMMessageTemplate.SIMPLE_ACCEPTED_UPDATE_ACC) {

            _data = new byte[] { 0x44, 0x20, 0x20 }; // ACCEPTED_UPDATE

        } else if (lmTemplate == EnLMMessageTemplate.SIMPLE_REJECTED) {

            _data = new byte[] { 0x44, 0x21, 0x30 }; // REJECTED

        } else if (lmTemplate == EnLMMessageTemplate.SIMPLE_UNKNOWN) {

            _data = new byte[] { 0x44, 0x29, 0x30 }; // UNKNOWN

        } else {

            // If fatal returns instead of throwing, _data is still null here and the length falls
            // back to 0 below.
            NetsError.getInstance().fatal("enLMMessageTemplate: unknown type");
        }

        if (_data != null) {
            _dataLength = _data.length;
            String strFromCharArr = new String(Conversions.byteArr2CharArr(_data, _dataLength));
            // The text is re-encoded with the platform default charset and then decoded as
            // ISO-8859-1.
            _dataString = new String(strFromCharArr.getBytes(), Charset.forName("ISO-8859-1"));

        } else {
            _dataLength = 0;
        }

        // Both constructors tag the message as LOCAL_MODE, so getName reports "LOCAL_MODE" for
        // either form.
        _usrMsgType = Message.UsrMsgType.LOCAL_MODE;
        _cmd = DFS13Message.Cmd.LOCAL_MODE;
    }

    /**
     * frameLength must not exceed frame.length, or arraycopy throws. The frame is copied,
     * so later reuse of the receive buffer does not change this message.
     */
    public DFS13LocalModeMessage(byte[] frame, int frameLength) {
        super(Message.Type.DFS_13_FRAME);
        _dataLength = frameLength;
        _data = new byte[_dataLength];
        System.arraycopy(frame, 0, _data, 0, _dataLength);

        // _dataString is always set here, even when the frame has no separator and _tokens stays
        // null.
        _dataString = new String(Conversions.byteArr2CharArr(_data, _dataLength));
        // A limit of 50 yields at most 50 tokens, with the last one holding any remaining text.
        // Trailing empty fields are kept, so token indexes stay aligned with field positions;
        // getElement is used up to index 28.
        if (_dataString.indexOf(';') != -1)
            _tokens = _dataString.split(";", 50);
       
        _usrMsgType = Message.UsrMsgType.LOCAL_MODE;
        _cmd = DFS13Message.Cmd.LOCAL_MODE;
    }

    /**
     * Result codes: 0 accepted with account update, 1 accepted without account update,
     * 2 rejected, 3 verification method 3, 99 unknown.
     */
    @Override
    public int getLMResult()
    {
        // ret stays 0 when _data[1] is a space and _data[2] is none of '0', ' ' or '!'.
        int ret = 0;
        if (lmTemplate == EnLMMessageTemplate.SIMPLE_UNKNOWN) {
            return 99;
        }

        // Verification method 3 overrides the status bytes. A template message has no tokens, so
        // its method is -1 and the bytes decide: SIMPLE_ACCEPTED_NO_UPDATE_ACC has a space at
        // index 1 and '0' at index 2, giving 1. _data must hold at least three bytes here.
        int verificationMethod = getLMVerificationMethod();
        if (3 == verificationMethod) {
            ret = 3;
        }
        else if (' ' != _data[1])
            ret = 2;
        else if (_data[2] == '0')
            ret = 1;
        else if (_data[2] == ' ')
            ret = 0;
        else if (_data[2] == '!')
            ret = 2;
        return ret;
    }

    @Override
    public String getLMResultData()
    {
        return _dataString;
    }

    @Override
    public int getLMAckUpdate()
    {
        // Masks the third frame byte to its unsigned value, 0..255; a frame shorter than three
        // bytes throws ArrayIndexOutOfBoundsException.
        return 0xff & _data[2];
    }

    @Override
    public int getLMIssuer()
    {
        int issuer = 0;
        // The issuer is the two characters at positions 3 and 4 of the frame text, and a ';' in
        // either position means the field is absent. If those characters are "07", the result is
        // 7; non-numeric text is logged and 0 is returned.
        if (_dataString != null && _dataString.length() >= 5 && _dataString.charAt(3) != ';' && _dataString.charAt(4) != ';') {
            try {
                issuer = Integer.parseInt(_dataString.substring(3, 5));
            } catch (RuntimeException e) {
                BaxiDebug.Print(android.util.Log.getStackTraceString(e));
            }
        }
        return issuer;
    }

    @Override
    public String getLMTruncatedPan()
    {
        if (_tokens == null)
            return "";
        // The first token starts with a five-character header (command, two status bytes, two
        // issuer digits). The truncated PAN is whatever follows that header before the first ';'.
        if (_tokens[0].length() > 5) {
            return _tokens[0].substring(5);
        }
        return "";
    }

    @Override
    public String getLMTimeStamp()
    {
        return getElement(1);
    }

    @Override
    public int getLMVerificationMethod()
    {
        int i;
        try {
            // Integer.valueOf rejects an empty or space-padded token with NumberFormatException,
            // which is mapped to -1; no other exception is caught.
            i = Integer.valueOf(getElement(2));
        } catch (NumberFormatException e) {
            i = -1;
        }
        return i;
    }

    @Override
    public String getLMSessionNumber()
    {
        return getElement(3);
    }

    @Override
    public String getLMStanAuth()
    {
        return getElement(4);
    }

    @Override
    public String getLMSequenceNumber()
    {
        return getElement(5);
    }

    @Override
    public int getLMTotalAmount()
    {
        // An empty token returns 0 without parsing, and a non-numeric one is logged and also
        // returns 0, so 0 does not tell a zero amount from a missing one. Rejection source, tip
        // and surcharge follow the same pattern.
        if (getElement(6).length() > 0)
            try {
               return Integer.parseInt(getElement(6));
            } catch (RuntimeException e) {
               BaxiDebug.Print(android.util.Log.getStackTraceString(e));
           }
           return 0;
    }

    @Override
    public int getLMRejectionSource()
    {
        if (getElement(7).length() > 0)
            try {
               return Integer.parseInt(getElement(7));
            } catch (RuntimeException e) {
               BaxiDebug.Print(android.util.Log.getStackTraceString(e));
           }
           return 0;
    }

    @Override
    public String getLMRejectionReason()
    {
        return getElement(8);
    }

    @Override
    public int getLMTipAmount()
    {
        if (getElement(9).length() > 0)
            try {
               return Integer.parseInt(getElement(9));
            } catch (RuntimeException e) {
               BaxiDebug.Print(android.util.Log.getStackTraceString(e));
           }
           return 0;
    }

    @Override
    public int getLMSurchargeAmount()
    {
        if (getElement(10).length() > 0)
            try {
               return Integer.parseInt(getElement(10));
            } catch (RuntimeException e) {
               BaxiDebug.Print(android.util.Log.getStackTraceString(e));
           }
           return 0;
    }

    @Override
    public String getLM_TerminalID()
    {
        return getElement(11);
    }

    @Override
    public String getLM_AcquirerMerchantID()
    {
        return getElement(12);
    }

    @Override
    public String getLM_CardIssuerName()
    {
        return getElement(13);
    }

    @Override
    public String getLM_ResponseCode()
    {
        return getElement(14);
    }

    @Override
    public String getLM_TCC()
    {
        return getElement(15);
    }

    @Override
    public String getLM_AID()
    {
        return getElement(16);
    }

    @Override
    public String getLM_TVR()
    {
        return getElement(17);
    }

    @Override
    public String getLM_TSI()
    {
        return getElement(18);
    }

    @Override
    public String getLM_ATC()
    {
        return getElement(19);
    }

    @Override
    public String getLM_AED()
    {
        return getElement(20);
    }

    @Override
    public String getLM_IAC()
    {
        return getElement(21);
    }

    @Override
    public String getLM_OrganisationNumber()
    {
        return getElement(22);
    }

    @Override
    public String getLM_BankAgent()
    {
        return getElement(23);
    }

    @Override
    public String getLM_EncryptedPAN()
    {
        return getElement(24);
    }

    @Override
    public String getLM_AccountType()
    {
        return getElement(25);
    }

    @Override
    public String getLM_OptionalData()
    {
        return getElement(26);
    }

    @Override
    public String getLM_XZCounter()
    {
        return getElement(27);
    }

    @Override
    public String getLM_TransactionType()
    {
        return getElement(28);
    }

    /**
     * Index 0 is the header token, so the field getters start at 1. An index past the end of
     * _tokens, as in short frames, returns an empty string rather than throwing.
     */
    private String getElement(int element)
    {
        if (_tokens == null)
            return "";
        if (element < _tokens.length)
            return _tokens[element];
        else
            return "";
    }

    /**
     * Template kinds for the sending constructor. NOT_USED is the default for received frames and
     * goes to that constructor's fatal branch.
     */
    public static enum EnLMMessageTemplate {
        NOT_USED(0),
        SIMPLE_ACCEPTED_NO_UPDATE_ACC(1),
        SIMPLE_ACCEPTED_UPDATE_ACC(2),
        SIMPLE_REJECTED(3),
        SIMPLE_UNKNOWN(4);

        private int code;

        private EnLMMessageTemplate(int c) {
            code = c;
        }

        public int getValue() {
            return code;
        }

        /**
         * Maps the argument, not this constant, to its name. NOT_USED and any unmatched value keep
         * the initial "NOT_USED", and a null argument throws NullPointerException from the switch.
         */
        public String getString(EnLMMessageTemplate type)
        {
            String enStr = "NOT_USED";
            switch (type) {
                case SIMPLE_ACCEPTED_NO_UPDATE_ACC:
                    enStr = "SIMPLE_ACCEPTED_NO_UPDATE_ACC";
                    break;
                case SIMPLE_ACCEPTED_UPDATE_ACC:
                    enStr = "SIMPLE_ACCEPTED_UPDATE_ACC";
                    break;
                case SIMPLE_REJECTED:
                    enStr = "SIMPLE_REJECTED";
                    break;
                case SIMPLE_UNKNOWN:
                    enStr = "SIMPLE_UNKNOWN";
                    break;
                default:
                    break;
            }

            return enStr;
        }
    }
}
