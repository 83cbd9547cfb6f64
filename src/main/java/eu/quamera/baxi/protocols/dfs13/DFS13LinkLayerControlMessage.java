/*
 * Carries a link-layer connect or disconnect request as a message of type LINK_LAYER_CONTROL with
 * its own command code; each enum constant prints the string stored with it.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

public class DFS13LinkLayerControlMessage extends DFS13Message
{
  public LinkControl linkControl;

  public enum LinkControl
  {
    CONNECT("CONNECT"),
    DISCONNECT("DISCONNECT");

    private String value;

    LinkControl(String linkControl) {
      this.value = linkControl;
    }

    @Override
    public String toString() {
      return value;
    }
  };

  public DFS13LinkLayerControlMessage(LinkControl linkControl) {
    super (Message.Type.LINK_LAYER_CONTROL);
    this.linkControl = linkControl;
    this._cmd = DFS13Message.Cmd.LINKLAYER_CONTROL_MESSAGE;
  }
}
