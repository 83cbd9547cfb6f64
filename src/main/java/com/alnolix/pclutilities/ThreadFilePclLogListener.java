/*
 * Writes log records from a background thread into two files in one directory. Records whose tag
 * contains PCLUTIL go to PclUtilitiesLog.txt and all others go to FILE_NAME. onLogEvent starts the
 * thread on demand and passes it each line. The thread appends to both files, flushes them every
 * second and rotates a file past MAX_FILE_LENGTH. Each writer has its own lock, shared by the
 * write methods and the thread's flush, rotate and close steps.
 */
package com.alnolix.pclutilities;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class managing log files with a thread.
 */
class ThreadFilePclLogListener extends FilePclLogListener {

    private static final String TAG = "PCLFileLog";

    /** PclUtilities log file name. */
    private static final String PCL_UTIL_FILE_NAME = "PclUtilitiesLog.txt";

    /** PclUtilities backup log file name. */
    private static final String PCL_UTIL_FILE_NAME_0 = "PclUtilitiesLog0.txt";

    @SuppressWarnings("PMD.CloseResource")
    private LogFileThread mThread = null;
    /**
     * While this is null, nothing is written. The thread reads it once at start, so a new path
     * applies only from the next thread onwards.
     */
    private AtomicReference<String> mPath = new AtomicReference<>(null);

    @Override
    ThreadFilePclLogListener setPath(final String path) {
        mPath.set(path);
        return this;
    }

    @Override
    public void onLogEvent(final PclLog.Log log) throws InterruptedException {
        if (!mRemoved.get() && (mPath.get() != null)) {
            // A thread that ended, whether by interrupt or I/O error, is replaced on the next
            // record.
            if ((mThread == null) || (!mThread.isAlive())) {
                Log.v(TAG, "start LogFileThread");
                mThread = new LogFileThread();
                mThread.start();
                // Gives the new thread time to open its writers. A line that arrives before they
                // exist is dropped by the write methods.
                Thread.sleep(10);
            }
            // This is a substring match, so any tag containing PCLUTIL goes to the utilities file.
            if (log.getTag().contains("PCLUTIL")) {
                mThread.writePclUtilitiesFile(log.toString());
            } else {
                mThread.writePclServiceFile(log.toString());
            }
        }
    }

    @Override
    void remove() {
        super.remove();
        if (mThread != null) {
            // The interrupt wakes the thread from its one-second sleep, so it closes both files at
            // once instead of waiting for the mRemoved check.
            mThread.interrupt();
            mThread = null;
        }
    }

    class LogFileThread extends Thread {

        private FileWriter mPclServiceFileWriter = null;
        private FileWriter mPclUtilitiesFileWriter = null;

        private final Object mPclServiceLock = new Object();
        private final Object mPclUtilitiesLock = new Object();

        @SuppressWarnings({"PMD.NullAssignment", "PMD.AvoidPrintStackTrace", "PMD.AvoidDeeplyNestedIfStmts"})
        @Override
        public void run() {
            try {
                String path = mPath.get();
                File utilitiesFile = new File(path, PCL_UTIL_FILE_NAME);
                if (!utilitiesFile.exists()) {
                    utilitiesFile.createNewFile();
                }
                mPclUtilitiesFileWriter = new FileWriter(utilitiesFile, true);

                File serviceFile = new File(path, FILE_NAME);
                if (!serviceFile.exists()) {
                    serviceFile.createNewFile();
                }
                mPclServiceFileWriter = new FileWriter(serviceFile, true);
                while (!mRemoved.get()) {
                    // Lines reach disk about once a second, and the size is checked at the same
                    // rate. A file can therefore pass MAX_FILE_LENGTH by up to a second of output.
                    sleep(1000);

                    synchronized (mPclServiceLock) {
                        mPclServiceFileWriter.flush();
                        if (serviceFile.length() > MAX_FILE_LENGTH) {
                            mPclServiceFileWriter.close();
                            serviceFile = changeLogFile(serviceFile, FILE_NAME,
                                    FILE_NAME_0);
                            // In append mode: the rotated file starts empty, and a file that
                            // could not be renamed keeps its content.
                            mPclServiceFileWriter = new FileWriter(serviceFile, true);
                        }
                    }

                    synchronized (mPclUtilitiesLock) {
                        mPclUtilitiesFileWriter.flush();
                        if (utilitiesFile.length() > MAX_FILE_LENGTH) {
                            mPclUtilitiesFileWriter.close();
                            utilitiesFile = changeLogFile(utilitiesFile, PCL_UTIL_FILE_NAME,
                                    PCL_UTIL_FILE_NAME_0);
                            mPclUtilitiesFileWriter = new FileWriter(utilitiesFile, true);
                        }
                    }
                }

            } catch (InterruptedException | IOException e) {
                // An interrupt from remove also ends here and is logged at info level. For
                // example, java.lang.InterruptedException is printed as java.lang.Interrupted -
                // Internal:.
                Log.i(TAG, Log.getStackTraceString(e).replace("Exception", " - Internal:"));
            } finally {

                // The writers are nulled under their locks, so later write calls drop their line
                // instead of writing to a closed stream.
                synchronized (mPclServiceLock) {
                    if (mPclServiceFileWriter != null) {
                        try {
                            mPclServiceFileWriter.flush();
                            mPclServiceFileWriter.close();
                        } catch (IOException ex) {
                            Log.w(TAG, Log.getStackTraceString(ex));
                        } finally {
                            mPclServiceFileWriter = null;
                        }
                    }
                }

                synchronized (mPclUtilitiesLock) {
                    if (mPclUtilitiesFileWriter != null) {
                        try {
                            mPclUtilitiesFileWriter.flush();
                            mPclUtilitiesFileWriter.close();
                        } catch (IOException ex) {
                            Log.w(TAG, Log.getStackTraceString(ex));
                        } finally {
                            mPclUtilitiesFileWriter = null;
                        }
                    }
                }
            }
        }

        /**
         * Appends CRLF after the record. The line stays buffered until the thread's next flush.
         */
        void writePclUtilitiesFile(final String str) {
            synchronized (mPclUtilitiesLock) {
                if (mPclUtilitiesFileWriter != null) {
                    try {
                        mPclUtilitiesFileWriter.write(str);
                        mPclUtilitiesFileWriter.write("\r\n");
                    } catch (IOException ex) {
                        Log.w(TAG, Log.getStackTraceString(ex));
                    }
                }

            }
        }

        void writePclServiceFile(final String str) {
            synchronized (mPclServiceLock) {
                if (mPclServiceFileWriter != null) {
                    try {
                        mPclServiceFileWriter.write(str);
                        mPclServiceFileWriter.write("\r\n");
                    } catch (IOException ex) {
                        Log.w(TAG, Log.getStackTraceString(ex));
                    }
                }
            }
        }

        /**
         * Deletes the old backup, renames the full file to the backup name and creates an empty
         * file under the main name. Example: a full PclUtilitiesLog.txt becomes
         * PclUtilitiesLog0.txt, replacing the previous backup, so only one backup is kept. If the
         * rename fails, the same file is returned and writing goes on there.
         */
        File changeLogFile(final File file, final String fileName, final String backupName) {
            File newFile = file;
            try {
                File oldFile = new File(file.getParent(), backupName);
                oldFile.delete();
                if (file.renameTo(oldFile)) {
                    newFile = new File(file.getParent(), fileName);
                    newFile.createNewFile();
                }
            } catch (IOException ex) {
                Log.w(TAG, Log.getStackTraceString(ex));
            }
            return newFile;
        }
    }
}
