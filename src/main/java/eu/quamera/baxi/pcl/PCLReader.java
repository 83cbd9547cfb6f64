/*
 * Thin front over PclUtilitiesWrapper: constructing one makes sure the shared PclUtilities
 * instance exists, and the reader address chosen here is held statically so the wrapper's
 * activateReader can read it.
 */
package eu.quamera.baxi.pcl;

import android.content.Context;

import java.util.List;

public class PCLReader {

    /**
     * Static, so every PCLReader instance shares one address; it stays empty until
     * setCurrentReader is called.
     */
    private static String deviceAddress = "";
    public PCLReader(Context context) {
        PclUtilitiesWrapper.createPclUtilitiesInstance(context);
    }

    public boolean setCurrentReader(String deviceAddress) {
        PCLReader.deviceAddress = deviceAddress;
        return true;
    }

    public static String getDeviceAddress() {
        return deviceAddress;
    }

    public List<PCLDevice> getPairedReaders() {
        return PclUtilitiesWrapper.getPairedReaders();
    }

    public boolean existActivatedPCLDevice(){
        return PclUtilitiesWrapper.existActivatedPCLDevice();
    }

}
