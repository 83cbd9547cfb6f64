/*
 * Parses a received last-financial-transaction frame into semicolon-separated fields and exposes
 * them through the local-mode result getters. The constructor copies the bytes, builds a string
 * and splits it once, and every field getter reads through getElement, which answers "" for any
 * missing field. Numeric getters turn empty or unparsable fields into 0. The result code combines
 * the verification method with status bytes 1 and 2 of the raw data.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Extends DFS13Message with specific attributes needed for parsing the DFS21
 * Last Financial Transaction Result command.
 */
public class DFS13LastFinancialTransactionResult extends DFS13Message
{
  private DFS13LocalModeMessage.EnLMMessageTemplate lmTemplate = DFS13LocalModeMessage.EnLMMessageTemplate.NOT_USED;
  private String _dataString;
  private String[] _tokens;

  /**
   * Builds a {@link DFS13Message} of the received bytes
   * representing a DFS21 LastFinancical command.
   * 
   * @param dfs21LastFinancial byte array of the received DFS21
   *        Last financial transaction.
   * @param bLength length of the dfs21LastFinancial byte array
   */
  public DFS13LastFinancialTransactionResult(byte [] dfs21LastFinancial, int bLength)
  {
    super (Message.Type.DFS_13_FRAME);

    _dataLength = bLength;

    _data = new byte[_dataLength];
    System.arraycopy(dfs21LastFinancial, 0, _data, 0, _dataLength);

    _dataString = new String(Conversions.byteArr2CharArr(_data, _dataLength));

    // Without a semicolon _tokens stays null, so string getters return "" and numeric ones return
    // 0, or -1 for the verification method.
    int idx = _dataString.indexOf(';');
    if (idx != -1) {
      // A positive limit keeps trailing empty fields, so "a;;" yields three tokens, and caps the
      // split at 50 tokens, with the last one holding the rest of the string.
      _tokens = _dataString.split(";", 50);
    }

    _usrMsgType = Message.UsrMsgType.LAST_FINANCIAL_RESULT;
    _cmd = DFS13Message.Cmd.LAST_FINANCIAL_RESULT;
  }

  /**
   * Returns 3 when the verification method is 3; otherwise a space in byte 1 with 0x30 in byte 2
   * gives 1, with 0x21 gives 2 and with any other byte gives 0, while a byte 1 other than a space
   * gives 2. Needs at least three data bytes.
   */
  @Override
  public int getLMResult()
  {
    int result = 0;

    if (lmTemplate == DFS13LocalModeMessage.EnLMMessageTemplate.SIMPLE_UNKNOWN) {
      
      result = 99;
      
    } else {
      
      int verificationMethod = getLMVerificationMethod();    

      if (3 == verificationMethod)
      {
        result = 3;
      }
      else if (_data[1] == 0x20)
      {
        switch (_data[2])
        {
        case 0x30:
          result = 1;
          break;
        case 0x21:
          result = 2;
          break;
        default:
          result = 0;
        }
      }
      else
      {
        result = 2;
      }
    }
    return result;
  }

  @Override
  public String getLMResultData() {
    return _dataString;
  }


  /**
   * Byte 2 is read as unsigned in the range 0 to 255, so 0xFF gives 255 rather than -1.
   */
  @Override
  public int getLMAckUpdate()
  {
    int nAckUpd = _data[2] & 0xFF;

    return nAckUpd;
  }

  @Override
  public int getLMIssuer()
  {
    int issuer = 0;

    // Characters 3 and 4 hold a two-digit issuer number, so "abc07;..." gives 7; a non-numeric
    // pair is logged and leaves 0.
    if (_dataString != null && _dataString.length() >= 5 && _dataString.charAt(3) != ';' && _dataString.charAt(4) != ';') {
      try {
        issuer = Integer.parseInt(_dataString.substring(3, 5));
      }
      catch (RuntimeException e) {
        BaxiDebug.Print(android.util.Log.getStackTraceString(e));
      }
    }

    return issuer;
  }

  @Override
  public String getLMTruncatedPan() {
    if (_tokens == null) return "";

    // The first field carries five leading characters before the truncated PAN, and these are
    // dropped; a field of five or fewer characters yields "".
    if (_tokens[0].length() > 5) {
      return _tokens[0].substring(5);
    }

    return "";
  }

  @Override
  public String getLMTimeStamp() {
    return getElement(1);
  }

  /**
   * getElement returns "" for a missing field, which Integer.valueOf rejects, so a frame without
   * field 2 reports -1.
   */
  @Override
  public int getLMVerificationMethod() {
    try {
      return Integer.valueOf(getElement(2));
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  @Override
  public String getLMSessionNumber() {
    return getElement(3);
  }

  @Override
  public String getLMStanAuth() {
    return getElement(4);
  }

  @Override
  public String getLMSequenceNumber() {
    return getElement(5);
  }

  /**
   * An empty field returns 0 without parsing, and non-numeric content is logged and also gives 0;
   * the rejection source, tip and surcharge getters follow the same rule.
   */
  @Override
  public int getLMTotalAmount() {
    if (getElement(6).length() > 0) {
      try {
        return Integer.parseInt(getElement(6));
      }
      catch (RuntimeException e) {
        BaxiDebug.Print(android.util.Log.getStackTraceString(e));
      }
    }
    return 0;
  }

  @Override
  public int getLMRejectionSource() {
    if (getElement(7).length() > 0) {
      try {
        return Integer.parseInt(getElement(7));
      }
      catch (RuntimeException e) {
        BaxiDebug.Print(android.util.Log.getStackTraceString(e));
      }
    }
    return 0;
  }

  @Override
  public String getLMRejectionReason() {
    return getElement(8);
  }

  @Override
  public int getLMTipAmount() {
    if (getElement(9).length() > 0) {
      try {
        return Integer.parseInt(getElement(9));
      }
      catch (RuntimeException e) {
        BaxiDebug.Print(android.util.Log.getStackTraceString(e));
      }
    }
    return 0;
  }

  @Override
  public int getLMSurchargeAmount() {
    if (getElement(10).length() > 0) {
      try {
        return Integer.parseInt(getElement(10));
      }
      catch (RuntimeException e) {
        BaxiDebug.Print(android.util.Log.getStackTraceString(e));
      }
    }
    return 0;
  }

  @Override
  public String getLM_TerminalID() {
    return getElement(11);
  }

  @Override
  public String getLM_AcquirerMerchantID() {
    return getElement(12);
  }

  @Override
  public String getLM_CardIssuerName() {
    return getElement(13);
  }

  @Override
  public String getLM_ResponseCode() {
    return getElement(14);
  }

  @Override
  public String getLM_TCC() {
    return getElement(15);
  }

  @Override
  public String getLM_AID() {
    return getElement(16);
  }

  @Override
  public String getLM_TVR() {
    return getElement(17);
  }

  @Override
  public String getLM_TSI() {
    return getElement(18);
  }

  @Override
  public String getLM_ATC() {
    return getElement(19);
  }

  @Override
  public String getLM_AED() {
    return getElement(20);
  }

  @Override
  public String getLM_IAC() {
    return getElement(21);
  }

  @Override
  public String getLM_OrganisationNumber() {
    return getElement(22);
  }

  @Override
  public String getLM_BankAgent() {
    return getElement(23);
  }

  @Override
  public String getLM_EncryptedPAN() {
    return getElement(24);
  }
  
  @Override
  public String getLM_AccountType() {
    return getElement(25);
  }
  
  @Override
  public String getLM_OptionalData() {
    return getElement(26);
  }
  
  /**
   * Reads field 28, the highest index any getter uses, and gets "" when the frame has fewer
   * fields.
   */
  @Override
  public String getLM_TransactionType() {
    return getElement(28);
  }
  
  
  /**
   * 
   * @param idx The index of element to extract 
   * @return The extracted string
   */
  private String getElement(int idx){
    // Guards both a frame without semicolons and an index past the last token, so the getters
    // above get "" instead of an exception.
    if (_tokens == null) return "";
    if (idx < _tokens.length){
      return _tokens[idx];
    }
    else return "";
  }
}
