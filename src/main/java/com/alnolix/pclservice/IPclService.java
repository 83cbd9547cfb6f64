package com.alnolix.pclservice;

/**
 * What the PCL service offers to a bound client.
 */
public interface IPclService {
    /**
     * Carries the terminal's bytes to the TCP server at 127.0.0.1:port (direction 1: the
     * terminal's side connects).
     */
    boolean addDynamicBridge(int port, int direction);
}
