/*
 * Copies the device log into a file by starting a logcat process; the first log event after a path
 * is set starts it, and remove stops it.
 */
package com.alnolix.pclutilities;

class LogcatPclLogListener extends FilePclLogListener {
    /**
     * Null means no logcat process is running; the check against it keeps a second one from being
     * started.
     */
    private Process mLogcatProcess = null;

    @Override
    public void onLogEvent(PclLog.Log event) {
        // Later events do nothing while the process runs; the rotation size passed to -r is
        // 1,048,576 / 1024 = 1024 kilobytes.
        if (mLogcatProcess == null) {
            // With no path set, the event is ignored, and the start is tried again on the next
            // event.
            if (mPath.get() != null) {
                // Save logcat logs (adb logcat)
                try {
                    // logcat rotates the file at MAX_FILE_LENGTH bytes (-r takes kilobytes) and
                    // keeps 2 rotated files.
                    // The listed tags are logged at every level; all other tags are logged only at
                    // error level.
                    mLogcatProcess = Runtime.getRuntime().exec("logcat -f " + mPath.get()
                            + " -n 2 -r " + MAX_FILE_LENGTH / 1024
                            + " " + "PCLUTIL_2.21.01:V"
                            + " " + "PCLUTIL_2.21.01:V"
                            + " " + "PCLNET_2.21.01:V"
                            + " " + "PCLSERVICE-C_2.21.01:V"
                            + " " + "Cp21xxSerialDriver:V"
                            + " " + "FtdiSerialDriver:V"
                            + " " + "ProlificSerialDriver:V"
                            + " " + "SerialInputOutputManager:V"
                            + " " + "SerialPort:V"
                            + " " + "CdcAcmSerialDriver:V"
                            + " " + "PCL_FILE_SHARING:V"
                            + " " + "PCLUTIL_2.21.01_BitmapConvertor:V"
                            + " " + "PCLTESTAPP:V"
                            + " " + "PCL_FILE_SHARING_SAMPLE:V"
                            + " " + "PCL_AUTO_TEST_APP:V"
                            + " " + "SPICE:V"
                            + " *:E"
                    );
                } catch (Exception e) {
                    // Any failure to start logcat leaves onLogEvent as an unchecked
                    // SecurityException that carries only the original message.
                    throw new SecurityException(e.getMessage());
                }
            }
        }
    }

    @Override
    void remove() {
        super.remove();
        // Destroying and clearing the process lets a later onLogEvent call start a fresh logcat.
        if (mLogcatProcess != null) {
            mLogcatProcess.destroy();
            mLogcatProcess = null;
        }
    }
}
