/*
 * Checks log sharing after a BaxiCtrl has been opened and closed, which writes its trace log.
 * shareLogFiles is run from an activity and then from the application context; each run starts a
 * chooser around ACTION_SEND_MULTIPLE, and the test queries every shared Uri for its name and size
 * through the FileProvider. A second test makes the fatal log file impossible to open and looks
 * for the cause in logcat.
 */
package eu.quamera.baxi.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import eu.quamera.baxi.client.BaxiCtrl;
import host.AndroidHostRunner;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import talnevio.SoftMeterActivity;

/**
 * Log sharing: the payment client's trace logs, as FileAccess writes them, offered by
 * NBALogging.shareLogFiles through the app's FileProvider, from one of the app's screens.
 */
@RunWith(AndroidHostRunner.class)
public class NBALoggingTest
{
	@Test
	public void shareLogFilesOffersTheTraceLogsThroughTheFileProvider () throws Exception
	{
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication ();
		BaxiCtrl baxi = new BaxiCtrl (app);
		// Port 0 yields a free port. The socket is closed again before open, so the client's
		// listener can bind that port.
		try (ServerSocket free = new ServerSocket (0)) {
			baxi.setSocketListenerPort (free.getLocalPort ());
		}
		assertEquals (1, baxi.open ());
		baxi.close ();
		// Built from the same prefix plus "Bax", so it names the file the open and close above
		// wrote.
		String log = FileAccess.getBaxiLogFileName (baxi.getLogFilePrefix () + "Bax");

		Activity screen = Robolectric.buildActivity (SoftMeterActivity.class).setup ().get ();
		new NBALogging (screen, app.getPackageName ()).shareLogFiles ();
		Intent chooser = null;
		// The share may start its chooser later, so the main looper is idled in 20 ms steps for up
		// to 10 seconds.
		for (long end = System.currentTimeMillis () + 10000; chooser == null && System.currentTimeMillis () < end; Thread.sleep (20)) {
			shadowOf (Looper.getMainLooper ()).idle ();
			chooser = shadowOf (screen).getNextStartedActivity ();
		}
		assertNotNull (chooser);
		assertEquals (Intent.ACTION_CHOOSER, chooser.getAction ());
		Intent share = chooser.getParcelableExtra (Intent.EXTRA_INTENT);
		assertEquals (Intent.ACTION_SEND_MULTIPLE, share.getAction ());
		assertTrue (share.getStringExtra (Intent.EXTRA_TEXT).contains ("logcat.log"));
		// the trace log, as FileAccess writes it, is what the provider serves under its name
		File trace = new File (app.getExternalFilesDir (null), "logFiles/" + log);
		assertTrue (new String (Files.readAllBytes (trace.toPath ())).contains ("Baxi: Close()"));
		List<String> served = new ArrayList<> ();
		// Column 0 of each row is the file's name and column 1 its size. The trace log must be
		// served under its own name with exactly the length it has on disk.
		for (Uri file : share.<Uri>getParcelableArrayListExtra (Intent.EXTRA_STREAM)) {
			assertEquals (app.getPackageName () + ".provider", file.getAuthority ());
			try (Cursor row = app.getContentResolver ().query (file, null, null, null, null)) {
				row.moveToFirst ();
				served.add (row.getString (0) + " " + row.getLong (1));
			}
		}
		assertTrue (served.toString (), served.contains (log + " " + trace.length ()));

		// from the application's context, as the constructor is given it
		new NBALogging (app, app.getPackageName ()).shareLogFiles ();
		chooser = null;
		for (long end = System.currentTimeMillis () + 10000; chooser == null && System.currentTimeMillis () < end; Thread.sleep (20)) {
			shadowOf (Looper.getMainLooper ()).idle ();
			chooser = shadowOf (app).getNextStartedActivity ();
		}
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue ((chooser.getFlags () & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A fatal line that cannot be written leaves the cause in the debug log. */
	@Test
	public void aFatalLogThatCannotBeWrittenTellsWhy () throws Exception
	{
		File logs = RuntimeEnvironment.getApplication ().getExternalFilesDir (null);
		NetsError.getInstance ().initializePart1 (logs.getAbsolutePath ());
		NetsError.getInstance ().initializePart2 (enTraceLevel.LOG_ALWAYS.getValue (), "baxilog");
		// A directory now sits where the fatal log file would go, so opening it for writing fails
		// with FileNotFoundException.
		assertTrue (new File (logs, FileAccess.getBaxiLogFileName ("baxilogFatal")).mkdirs ());
		BaxiDebug.setTraceLevel (enTraceLevel.LOG_ALWAYS);
		NetsError.getInstance ().fatal ("no room");
		// The trace level is static, so it is set back for later tests.
		BaxiDebug.setTraceLevel (enTraceLevel.LOG_NEVER);
		assertTrue (ShadowLog.getLogsForTag ("jbaxi").stream ().anyMatch (line -> line.msg.contains ("FileNotFoundException")));
	}
}
