/*
 * Keeps one static PclUtilities instance and exposes it through static calls.
 * createPclUtilitiesInstance must run first, as PCLReader's constructor does; until then
 * activateReader returns false and getPairedReaders returns an empty list. Paired companions are
 * copied into PCLDevice objects, and activation targets the address held by PCLReader.
 */
package eu.quamera.baxi.pcl;

import android.content.Context;

import com.alnolix.pclutilities.PclUtilities;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PclUtilitiesWrapper {

    private static PclUtilities pclUtilities;

    public static final String BT_ADDRESS_TEXT_FILE_NAME = "pairing_addr.txt";

    /**
     * Only the first call builds the instance; later calls, even with another context, keep the
     * existing one.
     */
    public static void createPclUtilitiesInstance(Context context) {
        if(pclUtilities == null){
            pclUtilities = new PclUtilities(context, context.getPackageName(), BT_ADDRESS_TEXT_FILE_NAME);
        }
    }

    public static boolean activateReader(){
        boolean result = false;
        if(pclUtilities != null){
            // A return code of 0 from ActivateCompanion counts as success; any other code gives
            // false.
            result = pclUtilities.ActivateCompanion(PCLReader.getDeviceAddress()) == 0;
        }
        return result;
    }

    public static List<PCLDevice> getPairedReaders() {
        // Returns a fresh list, which is empty when no instance exists or no companions are
        // reported.
        List<PCLDevice> pclDevices = new LinkedList<>();

        if(pclUtilities != null){
            Set<PclUtilities.BluetoothCompanion> pairedReaders = pclUtilities.GetPairedCompanions();
            if(pairedReaders != null){
                for (PclUtilities.BluetoothCompanion pairedBTDevice:pairedReaders) {
                    pclDevices.add(new PCLDevice(pairedBTDevice.getBluetoothDevice(), pairedBTDevice.isActivated()));
                }
            }
        }

        return pclDevices;
    }

    /**
     * Scans the paired companions and stops at the first activated one, so true means at least one
     * is activated; an empty or null set gives false.
     */
    public static boolean existActivatedPCLDevice() {
        boolean result = false;
        Set<PclUtilities.BluetoothCompanion> pairedCompanions = pclUtilities.GetPairedCompanions();
        if(pairedCompanions != null){
            for (PclUtilities.BluetoothCompanion device : pairedCompanions) {
                result = device.isActivated();
                if(result) {
                    break;
                }
            }
        }
        return result;
    }
}
