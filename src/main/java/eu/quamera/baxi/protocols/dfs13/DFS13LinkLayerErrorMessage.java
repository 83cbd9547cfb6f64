/*
 * Reports a link-layer failure with one of four causes as a LINK_LAYER_ERROR message; unlike the
 * control message, it sets no command code.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

public class DFS13LinkLayerErrorMessage extends DFS13Message
{
  public ErrorReason errorReason;

  public enum ErrorReason
  {
    INIT("INIT"),
    TIMEOUT("TIMEOUT"),
    SOCKET("SOCKET"),
    MESSAGE_LENGTH("MESSAGE_LENGTH");

    private String value;

    ErrorReason(String reason) {
      this.value = reason;
    }

    @Override
    public String toString() {
      return value;
    }
  };

  public DFS13LinkLayerErrorMessage(ErrorReason cause) {
    super (Message.Type.LINK_LAYER_ERROR);
    this.errorReason = cause;
  }
}
