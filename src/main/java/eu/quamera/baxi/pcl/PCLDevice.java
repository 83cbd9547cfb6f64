/*
 * Pairs an Android Bluetooth device with a flag that says whether it is activated;
 * PclUtilitiesWrapper.getPairedReaders builds one per paired companion.
 */
package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothDevice;

public class PCLDevice {
    private BluetoothDevice device;
    private boolean activated;
    
    public PCLDevice(BluetoothDevice device, boolean activated) 
    {
    	this.device =  device;
    	this.activated = activated;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isActivated() 
    {
        return activated;
    }

    public void setActivated(boolean isActivated) 
    {
        activated = isActivated;
    }


}
