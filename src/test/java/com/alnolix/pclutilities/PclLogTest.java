/*
 * Drives the static PclLog logger into its log files under files/logs. Once logging is on, the
 * path set and logcat off, the service tag's lines go to PclServiceLog.txt and the utilities tag's
 * to PclUtilitiesLog.txt; they are read by polling, as the text may land after the call returns.
 * Each file is then grown past 1 MiB to check rotation into its "0" backup, including when a
 * folder blocks that backup's name.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.AndroidHostRunner;

/** Logging through PclLog lands in the service's and the utilities' log files, which rotate. */
@RunWith(AndroidHostRunner.class)
public class PclLogTest {

    /**
     * A missing file reads as empty text.
     */
    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String waitFor(File file, String text) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 s; the content is returned either way so a
        // failing assertion shows it.
        for (int i = 0; i < 100 && !read(file).contains(text); i++) {
            Thread.sleep(100);
        }
        return read(file);
    }

    @Test
    public void logsLandInTheFilesAndRotate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "logs");
        dir.mkdirs();
        File service = new File(dir, "PclServiceLog.txt");
        File utilities = new File(dir, "PclUtilitiesLog.txt");

        // Logged while logging is off, so it must not reach any file.
        PclLog.d("PCLSERVICELIB_2.21.01", "while off");
        PclLog.setLog(true);
        PclLog.setLogPath(app, dir.getAbsolutePath());
        PclLog.setLogcat(false);
        // Arguments are formatted: "%s %d: idle %b" becomes "BluetoothThread 7: idle true".
        PclLog.d("PCLSERVICELIB_2.21.01", "%s %d: idle %b", "BluetoothThread", 7, true);
        // With no arguments the text is kept as written, so the lone "%" stays.
        PclLog.w("PCLSERVICELIB_2.21.01", "100% kept as written");
        PclLog.e("PCLUTIL_2.21.01", new IllegalStateException("no adapter"));

        String text = waitFor(service, "kept as written");
        assertTrue(text, text.contains(" D/PCLSERVICELIB_2.21.01: BluetoothThread 7: idle true\r\n"));
        assertTrue(text, text.contains(" W/PCLSERVICELIB_2.21.01: 100% kept as written\r\n"));
        assertFalse(text, text.contains("while off"));
        String util = waitFor(utilities, "no adapter");
        assertTrue(util, util.contains(" E/PCLUTIL_2.21.01: java.lang.IllegalStateException: no adapter"));
        assertFalse(util, util.contains("BluetoothThread"));

        // over 1 MiB the file becomes the backup and a new one starts
        char[] line = new char[16 * 1024];
        Arrays.fill(line, 'x');
        // 70 lines of 16 KiB make 1120 KiB, past the 1024 KiB limit.
        for (int i = 0; i < 70; i++) {
            PclLog.v("PCLSERVICELIB_2.21.01", new String(line));
            Thread.sleep(5);
        }
        PclLog.i("PCLSERVICELIB_2.21.01", "last");
        File backup = new File(dir, "PclServiceLog0.txt");
        for (int i = 0; i < 50 && !(backup.exists() && read(service).contains("last")); i++) {
            Thread.sleep(100);
        }
        // The backup holds the early lines and over 1 MiB; the new file restarts small and ends
        // with "last".
        assertTrue(backup.length() > 1024 * 1024);
        assertTrue(read(backup).contains("idle true"));
        assertTrue(service.length() < 1024 * 1024);

        // a backup that cannot be replaced (a folder in its way): the log goes on in its file
        new File(dir, "PclUtilitiesLog0.txt/kept").mkdirs();
        for (int i = 0; i < 70; i++) {
            PclLog.v("PCLUTIL_2.21.01", new String(line));
        }
        PclLog.i("PCLUTIL_2.21.01", "still here");
        waitFor(utilities, "still here");
        Thread.sleep(1200);
        util = read(utilities);
        // The earlier "no adapter" must survive next to "still here", so nothing was lost.
        assertTrue(util.contains("no adapter") && util.contains("still here"));

        // Turned off so that later tests do not write logs.
        PclLog.setLog(false);
    }
}
