/*
 * Builds one text report of Android build fields, selected Java system properties, JVM memory
 * figures and the space on each file-system root; any exception yields its message instead of the
 * report.
 */
package eu.quamera.baxi.log;

import android.os.Build;

import java.io.File;

public class SystemInfo {
	
	/**
	 * Names looked up with System.getProperty; one that is absent on the device prints as "null".
	 */
	private static String[] properties = new String[]{
		"java.version",
		"java.vendor",
		"java.vendor.url",
		"java.home",
		"java.vm.specification.version",
		"java.vm.specification.vendor",
		"java.vm.specification.name",
		"java.vm.version",
		"java.vm.vendor",
		"java.vm.name",
		"java.specification.version",
		"java.specification.vendor",
		"java.specification.name",
		"java.class.version",
		"java.class.path",
		"java.library.path",
		"java.io.tmpdir",
		"java.compiler",
		"java.ext.dirs",
		"os.name",
		"os.arch",
		"os.version",
		"file.separator",
		"path.separator",
		"line.separator",
		"user.name",
		"user.home",
		"user.dir",
	};

	public static String getSystemInformation()
	{
		try {
			// The build lines each start with a newline while later lines end with one, so the
			// first property follows the model line without a break.
			String info = "\n\n OS Version := " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
			info = info + "\n OS API Level := " + 	Build.VERSION.SDK_INT;
			info = info + "\n OS CODENAME :=: " + 	Build.VERSION.CODENAME;
			info = info + "\n OS INCREMENTAL := " + 	Build.VERSION.INCREMENTAL;
			info = info + "\n OS RELEASE := " + 		Build.VERSION.RELEASE;
			info = info + "\n Build MANUFACTURER := " + 	Build.MANUFACTURER;
			info = info + "\n Build BRAND := " +      	Build.BRAND;
			info = info + "\n Build BOARD := " +      	Build.BOARD;
			info = info + "\n Build BOOTLOADER := " + 	Build.BOOTLOADER;
			info = info + "\n Build DISPLAY := " +    	Build.DISPLAY;
			info = info + "\n Build FINGERPRINT := " + 	Build.FINGERPRINT;
			info = info + "\n Build HARDWARE := " +   	Build.HARDWARE;
			info = info + "\n Build TYPE := " +      	Build.TYPE;
			info = info + "\n Device := " +      		Build.DEVICE;
			info = info + "\n Model (and Product) := " + Build.MODEL+" ("+ 	Build.PRODUCT + ")";
			
			for (int i = 0; i < properties.length; i++) {
				info = info + properties[i] + " := " + System.getProperty(properties[i]) + "\n";
			}
			info = info + "Available processors (cores) := " + Runtime.getRuntime().availableProcessors()+ "\n";
			info = info + "Free memory (bytes) := "+ Runtime.getRuntime().freeMemory()+ "\n";
			// maxMemory returns Long.MAX_VALUE when the JVM has no limit, printed as "no limit".
			info = info + "Maximum memory (bytes) := "  + (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory())+ "\n";
			info = info + "Total memory (bytes) := " + Runtime.getRuntime().totalMemory()+ "\n";
			// Find out storage volumes information
			File[] roots = File.listRoots();
			// Each root from File.listRoots adds four lines: path, total, free and usable bytes.
			for(File root : roots) {
				info = info + "File system root := " + root.getAbsolutePath()+ "\n";
				info = info + "Total space (bytes) := " + root.getTotalSpace()+ "\n";
				info = info + "Free space (bytes) := " + root.getFreeSpace()+ "\n";
				info = info + "Usable space (bytes) := " + root.getUsableSpace()+ "\n";
			}
			return info;
		} catch(Exception ex){
			// The message may be null, in which case null is returned.
			return ex.getMessage();
		}
	}
}
