package com.alnolix.pclservice;

/**
 * How the terminal reaches the file sharing server; the ordinal is TmsParam's network type.
 */
public enum NetworkType {
    /**
     * The ordinal is the value sent, so reordering these constants changes the network type.
     */
    PCL,
    WIFI
}
