package com.alnolix.pclservice;

/**
 * The binder of the PCL service, as a bound client gets it.
 */
public interface PclBinder {
    /**
     * LocalBinder returns the running PclService instance itself.
     */
    PclService getService();
}
