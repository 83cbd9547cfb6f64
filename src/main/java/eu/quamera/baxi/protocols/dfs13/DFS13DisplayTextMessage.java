package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

/**
 * Extends DFS13Message with specific attributes needed for parsing the DFS21
 * DisplayText command.
 */
public class DFS13DisplayTextMessage extends DFS13Message
{
  private String _text;
  private boolean _success;
  private boolean _bTextID;
  private int _sourceID = 0;
  private int _textID = 0;
  /**
   * Four leading bytes (command, font, color, format flag) come before the text in both
   * directions.
   */
  private static final int HEADER_LENGTH = 4;    

  /**
   * Builds a {@link DFS13Message} of the received bytes
   * representing a DFS21 DisplayText command.
   * 
   * @param dfs13DisplayText byte array of the received DFS21
   *        DisplayText Command
   * @param bLength length of the dfs13DisplayText byte array
   */
  public DFS13DisplayTextMessage(byte [] dfs13DisplayText, int bLength)
  {
    super (Message.Type.DFS_13_FRAME);
    _success = false;
    _text = "";

    _dataLength = bLength;
    _data = new byte[_dataLength];
    _usrMsgType = Message.UsrMsgType.DISPLAY_TEXT;

    _cmd = DFS13Message.Cmd.DISPLAY_TEXT;
    System.arraycopy(dfs13DisplayText, 0, _data, 0, _dataLength);

    // Font size if _data[1];
    // Background color is _data[2];
    // _data[3] 0x30 means old param, 0x31 means paramS included.

    _bTextID = (_data[3] == 0x31 ? true:false);
    
    // Convert ISO R6
    convertFromISOR646(_data, _dataLength);
    // The header bytes go through the same conversion but are cut off by the substring below.
    char[] dataISO8859 = Conversions.byteArr2CharArr(_data, _dataLength);
    String frameText = new String(dataISO8859);
    // A frame of only the four header bytes leaves _text empty and isFormatOK false.
    if (frameText.length() >= HEADER_LENGTH + 1){
      String data = frameText.substring(HEADER_LENGTH);
      _sourceID = 0;
      _textID = 0;
      if(_bTextID){
      // Expected format: sourceID;textID;text
      // A limit of 3 keeps the text whole, its semicolons included, and an empty text ("1;2;").
      String[] fields = data.split(";", 3);
      if (fields.length >= 3)
      {
        _success = true;
      }

      if(_success){
        try{
          _sourceID = Integer.parseInt(fields[0]);
        }
        catch (RuntimeException e) {
          _success = false;
        }
      }
      else{
        _success = false;
      }

      if(_success){
        try{
          _textID = Integer.parseInt(fields[1]);        
        }
        catch (RuntimeException e) {
          _success = false;
        }
      }
      else{
        _success = false;
      }

      if(_success){
        _text = fields[2];
      }
      else{
        // On any parse failure the whole raw payload, IDs included, becomes the text.
        _text = data;
        _success = false;
      }
      } else {
        _text = data;
  			_success = true;        
      }
    }
  }

  /**
   * @return The complete text to be shown on the ECR.
   */
  @Override
  public String getDisplayText() 
  {
    return _text;
  }


  /**
   * @return Source ID or 0.
   */
  @Override
  public int getDisplayTextSourceID()
  {
    return _sourceID;
  }

   /**
   * @return TextID or 0 if format is wrong.
   */
  @Override
  public int getDisplayTextID()
  {
    return _textID;
  }

  /**
   * @return <code> true</code> if the message has correct format, or else <code> false</code>.
   */
  @Override
  public boolean isFormatOK() {
    return _success;
  }

  /**
   * Creates a new DFS13DisplayTextMessage containing data of the String object.
   * 
   * @param text The text to populate the message with.
   */
  public DFS13DisplayTextMessage(String text) {
    super (Message.Type.DFS_13_FRAME);

    // Length is counted in chars; the copy assumes one byte per char after conversion.
    _dataLength = text.length() + HEADER_LENGTH;
    _data = new byte[_dataLength];
    _data[0] = DFS13Message.Cmd.DISPLAY_TEXT;
    _data[1] = (byte)'0'; // font
    _data[2] = (byte)'0'; // color
    _data[3] = (byte)'0'; // To indicate old data format   
    text = new String(text.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
    byte[] txt = Conversions.charArr2ByteArr(text.toCharArray(), _dataLength - HEADER_LENGTH);
    System.arraycopy(txt, 0, _data, HEADER_LENGTH, _dataLength - HEADER_LENGTH);
    _usrMsgType = Message.UsrMsgType.DISPLAY_TEXT;
    _cmd = DFS13Message.Cmd.DISPLAY_TEXT;
    _text = text;
    _success = true;
  }


}
