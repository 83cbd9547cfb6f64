/*
 * Gathers the app's log files for sharing: a background task dumps logcat into logcat.log in the
 * logFiles directory that FileAccess also writes to, then on the main thread every file there is
 * attached through FileProvider URIs to a send-multiple chooser. The provider authority is the
 * build config path plus ".provider".
 */
package eu.quamera.baxi.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class NBALogging {

    private Context _applicationContext;
    private String _buildConfigPath;

    /**
     * With a null context the path stays empty; otherwise the directory is created when missing
     * and a failure is only logged.
     */
    public String getLogFilesDirectory() {
        String logDirectory = "";
        if (_applicationContext != null)
            logDirectory = _applicationContext.getExternalFilesDir(null).getAbsolutePath() + "/logFiles";
        File file = new File(logDirectory);
        if (!(file.exists() || file.mkdirs())) {
            Log.e("jbaxi-testgui", "Failed to create the log directory.");
        }
        return logDirectory;
    }

    public String getLogcatFileName() {
        return getLogFilesDirectory() + "/logcat.log";
    }

    /**
     * Recreates an empty logcat.log, then runs logcat -d, which dumps the current buffer with
     * time stamps into it and exits, and waits for it. Returns Void so it fits doInBackground.
     */
    public Void createLogFile() {
        try {
            File logCatFile = new File(getLogcatFileName());
            if (logCatFile.exists()) {
                logCatFile.delete();
                logCatFile.createNewFile();
            } else {
                logCatFile.createNewFile();
            }
            String cmd = "logcat -d -v time -f " + getLogcatFileName();
            // waitFor blocks until logcat exits; shareLogFiles calls this from doInBackground, off
            // the main thread.
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception ex) {
            Log.e("jbaxi-testgui", "Failed to send the logs via Email." + ex.getMessage());
        }
        return null;
    }

    public void shareLogFiles() {
        // onPostExecute runs on the main thread only after doInBackground returns, so the fresh
        // logcat.log is in the folder when it is listed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                createLogFile();
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                File folder = new File(getLogFilesDirectory());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("vnd.android.cursor.dir/email");
                ArrayList<Uri> files = new ArrayList<Uri>();
                String description = "All available Baxi.Android log files have been attached:\n";
                // Guards against listFiles returning null; logcat.log and the dated logs alike are
                // attached, each named in the mail text.
                if (folder.isDirectory() && folder.listFiles() != null) {
                    for (File file : folder.listFiles()) {
                        // Each file must lie under a path the provider is configured to share, or
                        // getUriForFile throws.
                        Uri path = FileProvider.getUriForFile(_applicationContext.getApplicationContext(), _buildConfigPath + ".provider", file);
                        files.add(path);
                        description += file.getName() + "\n";
                    }
                }
                // setFlags replaces the flags set earlier, so the intent now carries only
                // FLAG_GRANT_WRITE_URI_PERMISSION.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                intent.putExtra(Intent.EXTRA_TEXT, description);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Baxi.Android Logs");

                Intent mailer = Intent.createChooser(intent, "Send mail...");
                mailer.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The context may be the application's, which starts no activity outside a new task
                mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _applicationContext.startActivity(mailer);
            }
        }.execute(null, null, null);

    }

    public NBALogging(Context applicationContext, String buildConfigPath) {
        this._applicationContext = applicationContext;
        this._buildConfigPath = buildConfigPath;
    }
}
