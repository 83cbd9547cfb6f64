/*
 * Wraps outgoing JSON payloads into send-data GUI commands behind one of two ten-character
 * prefixes, pulls JSON text out of received send-data messages, and recognises commands that carry
 * either prefix.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;

import java.nio.charset.Charset;

public class DFS13JsonParser
{
  private static final String JSON_SUBF_FUNCTION_TAG = "2220000000";
  private static final String JSON_TAG = "1>20000000";

  public static GuiCommand buildGuiCmdSendDataFromJson(String json){
    GuiCommand guiCommand = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);

    // Both words are matched case-insensitively anywhere in the text, so a payload containing
    // "Confirm" and "ALLOW" gets the sub-function prefix and any other payload gets the plain JSON
    // prefix.
    if (json.toLowerCase().contains("confirm") && json.toLowerCase().contains("allow")){
      guiCommand.setData( JSON_SUBF_FUNCTION_TAG + json );
    } else {
      guiCommand.setData( JSON_TAG + json );
    }
    return guiCommand;
  }

  public static String createJsonStringFromReceivedSendData(DFS13SendDataMessage sendDataMessage ){
    String jsonData = "";
    DFS13SendDataMessage.SendDataCode sdCode = sendDataMessage.getSendDataCode();
    byte dataBuf[] = sendDataMessage.getDataFieldInSendDataBuffer();

    if (dataBuf.length > 0 &&
        (sdCode == DFS13SendDataMessage.SendDataCode.JSON_RESPONSE_FROM_ITU_TO_ECR ||
         sdCode == DFS13SendDataMessage.SendDataCode.JSON_REQUEST_PIN_BYPASS)
        ){
      // ISO-8859-1 maps each byte to one character, so the string has the same length as the
      // buffer.
      jsonData = new String(dataBuf, Charset.forName("ISO-8859-1"));
    }
    return jsonData;
  }

  protected static boolean validateJson(String json){
    boolean validJson = true;

    // Every payload is currently accepted as valid
    return validJson;
  }

  public static boolean isBankModeSendDataJsonRequest(GuiCommand command){
    boolean status = false;
    // Both prefixes are ten characters long; command data shorter than ten characters makes
    // substring throw StringIndexOutOfBoundsException.
    if (command.getData().substring(0, 10).equalsIgnoreCase(JSON_TAG) ||
        command.getData().substring(0, 10).equalsIgnoreCase(JSON_SUBF_FUNCTION_TAG)){
      status = true;
    }
    return status;
  }
}
