/*
 * Base thread for link-layer state machines: it holds the terminal I/O that subclasses use and
 * leaves the main loop and stopping to them.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;

public abstract class DFS13LinkLayerSM extends Thread 
{
  protected TerminalIO _terminalIO;

  public TerminalIO getTerminalIO() {
    return _terminalIO;
  }

  public void setTerminalIO(TerminalIO terminalIO) {
    this._terminalIO = terminalIO;
  }

  public abstract void doMainLinkLayerLoop();
  
  public abstract void stopThread();
}
