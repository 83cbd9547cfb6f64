package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Extends DFS13Message with specific attributes for the
 * DeviceAttributes command.
 */
public class DFS13DeviceAttributesMessage extends DFS13Message
{
  private DeviceAttributesData _DAData;

  /**
   * Pads the ECRData property of the DeviceAttributesData object with spaces so ECRData length is equal to 32.
   */
  private void padECRDataWithSpace(){
    // Assumes ECRData is at most 32 characters; a longer value gives a negative array size and the
    // constructor throws NegativeArraySizeException.
    int ecrDataLength = _DAData.ECRData.length();
    int missingLength = 32-ecrDataLength;
    char[] whiteChars = new char[missingLength];
    for (int i=0; i<missingLength; i++) whiteChars[i] = ' ';
    String white = new String(whiteChars);
    _DAData.ECRData = _DAData.ECRData.concat(white);
  }

  /**
   * Constructs a new DFS13DeviceAttributesMessage with information from the DeviceAttributesData object.
   * 
   *@param DAData A DeviceAttributesData object with attributes to be sent in the Request Device Attributes command. 
   */
  public DFS13DeviceAttributesMessage(DeviceAttributesData DAData) {
    super(Message.Type.DFS_13_FRAME);
    _DAData = DAData;
    _cmd = DFS13Message.Cmd.DEVICE_ATTRIBUTE;
    // Padding runs once at construction, so getByteArray always writes ECRData as exactly 32
    // characters (for up to 32 input characters).
    padECRDataWithSpace();
  }


  /**
   * Layout: command byte, BBSData, 32 ECR characters, two width digits each, an options-length
   * byte, two ability bytes and a cutter flag. The 51-byte buffer only fits if BBSData is 12
   * characters; longer data overflows the arraycopy.
   */
  @Override
  public byte[] getByteArray() {
    int pos=0;

    // cmd + BBS data + ECR data + printer width + display width + 4 option bytes
    byte[] frame = new byte[51];
    frame[pos++] = DFS13Message.Cmd.DEVICE_ATTRIBUTE;

    byte[] BBSData = Conversions.charArr2ByteArr(_DAData.BBSData.toCharArray(), _DAData.BBSData.length());
    System.arraycopy(BBSData, 0, frame, pos, _DAData.BBSData.length());
    pos += _DAData.BBSData.length();

    byte[] ECRData = Conversions.charArr2ByteArr(_DAData.ECRData.toCharArray(), _DAData.ECRData.length());
    System.arraycopy(ECRData, 0, frame, pos, _DAData.ECRData.length());
    pos += _DAData.ECRData.length();

    // Widths are sent as two ASCII digits: 5 becomes "05", 40 stays "40". A value of 100 or more
    // gives three digits and shifts every later field.
    String PrinterWidth = "" + _DAData.PrinterWidth;
    if (PrinterWidth.length() == 1) PrinterWidth = "0" + PrinterWidth;
    PrinterWidth = (PrinterWidth.length() >= 2 ? PrinterWidth : "00");
    byte[] printerWidth = Conversions.charArr2ByteArr(PrinterWidth.toCharArray(), PrinterWidth.length());
    System.arraycopy(printerWidth, 0, frame, pos, PrinterWidth.length());
    pos += PrinterWidth.length();

    String displayWidth = "" + _DAData.DisplayWidth;
    if (displayWidth.length() == 1) displayWidth = "0" + displayWidth;
    displayWidth = (displayWidth.length() >= 2 ? displayWidth : "00");
    byte[] displayWidthByte = Conversions.charArr2ByteArr(displayWidth.toCharArray(), displayWidth.length());
    System.arraycopy(displayWidthByte, 0, frame, pos, displayWidth.length());
    pos += displayWidth.length();

    // Options length
    frame[pos++] = (byte)0x32;
    
    // Extended abilities
    // |        |        |        |        |  Bit
    // 7        6        5        4        3        2        1        0         
    // ||||||||||||||||||||||||||||||||||||| 
    // ||||||||||||||||||||||||||||||||||||+ ('0') Use single (memo bit) line MA
    // |||||||||||||||||||||||||||||||||||+- ('1') Always use total ammount in extended local mode
    // ||||||||||||||||||||||||||||||||||+-- ('1') Prevent loyalty from purchase
    // |||||||||||||||||||||||||||||||||+--- ('1') Pin bypass control
    // ||||||||||||||||||||||||||||||||+---- ('1') No signature request
    // |||||||||||||||||||||||||||||||+----- ('1') Indicate EOT transaction     
    // ||||||||||||||||||||||||||||||+------ ('1') CTS
    // |||||||||||||||||||||||||||||+------- ('0') 

    frame[pos] = (byte) 0x00;
    // Use split MA
    if (_DAData.UseSplitDisplayText == 0){
      // Inverted flag: bit 0 is set when UseSplitDisplayText is 0, not 1.
      frame[pos] |= (byte)0x01;
    }

    // Always use total ammount 
    if (_DAData.AlwaysUseTotalAmountInExtendedLM == 1){
      frame[pos] |= (byte)0x02;
    }
    
    // Loyalty
    if (_DAData.PreventLoyaltyFromPurchase == 1){
      frame[pos] |= (byte)0x04;
    }
    
    // Pin byPass
    if (_DAData.PinByPass == 1){
      frame[pos] |= (byte)0x08;
    }
    
    // Signature Request
    frame[pos] |= (byte)0x10;
    
    // Indicate EOT 
    frame[pos] |= (byte)0x20;

    // CTS
    frame[pos++] |= (byte)0x40; 
    
    // Extended abilities
    // |        |        |        |        |  Bit
    // 7        6        5        4        3        2        1        0         
    // ||||||||||||||||||||||||||||||||||||| 
    // ||||||||||||||||||||||||||||||||||||+ ('0') Indicate EOT Transaction
    // |||||||||||||||||||||||||||||||||||+- ('1') Use ISO-8859-1 code page
    // ||||||||||||||||||||||||||||||||||+-- ('0') Auto get Costumer info
    // |||||||||||||||||||||||||||||||||+--- ('1') ECR Ready used with Bankmode
    // ||||||||||||||||||||||||||||||||+---- ('1') use display text ID
    // |||||||||||||||||||||||||||||||+----- ('1') Client Capable of Receiving Send Data
    // ||||||||||||||||||||||||||||||+------ ('0') use extended local mode
    // |||||||||||||||||||||||||||||+------- ('0') use mposReceipt
    
    
    frame[pos] = 0x00; 
    
    // Set "Indicate EOT transaction" bit
    if (_DAData.IndicateEotTransaction == 1){
      frame[pos] |= (byte)0x01;
    }

    // Use ISO-8859-1 code page
    frame[pos] |= (byte)0x02;
    
    // Auto get costumer info
    if (_DAData.AutoGetCustomerInfo == 1){
      frame[pos] |= (byte)0x04;
    }
            
    // Set "ECR Ready used with Bankmode" bit
    if (_DAData.TerminalReady == 1){
      frame[pos] |= (byte)0x08;
    }
    
    // Set "display table used" bit
    if(_DAData.UseDisplayTextID == 1){
      frame[pos] |= (byte)0x10;
    }
    
    // Supports send data buffer
    frame[pos] |= (byte)0x20;
    
    // Use extended local mode
    if (_DAData.UseExtendedLocalMode == 1){
      frame[pos] |= (byte)0x40;
    }
    
    // Use mposReceipt
    if (_DAData.mPosReceipt == 1){
      frame[pos] |= (byte)0x80;
    }
    // The second ability byte is written in place, so pos only advances after all its bits are
    // set.
    pos++;

    // Cutter support
    if (_DAData.CutterSupport == 1){
      // Cutter support is sent as an ASCII character, '1' or a space, not as a bit.
      frame[pos++] = (byte)'1';
    }
    else{
      frame[pos++] = (byte)' ';
    }

    return frame;
  }
}
