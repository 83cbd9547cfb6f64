/*
 * Queues log records, listener changes and path changes onto one single-thread executor, so they
 * take effect in the order they were submitted and never run at the same time. Each queued record
 * goes to logcat and then to the current listener. A shared counter tracks pending tasks, and the
 * task that brings it to zero may retire the executor; the next call then creates a new one.
 * Records are queued only after setLog(true).
 */
package com.alnolix.pclutilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("PMD.UseConcurrentHashMap")
class PclLogManager {

    private static final String TAG = "PCLLogManager";

    /**
     * Only log tasks check this cap. Set-path and set-listener tasks are queued regardless of the
     * counter.
     */
    private static final int TASK_MAX = 100;

    private static AtomicBoolean mLog = new AtomicBoolean(false);
    /**
     * Counts pending tasks of all three kinds. It goes up before each submit and down at the end
     * of each task, so waitForLog can see work that is still queued.
     */
    private static AtomicInteger mTaskCounter = new AtomicInteger(0);
    private static AtomicReference<String> mPath = new AtomicReference<>(null);
    @SuppressWarnings("PMD.UseConcurrentHashMapWithJava7")
    private static AtomicReference<PclLog.Listener> mListener = new AtomicReference<>(null);
    private static AtomicReference<ExecutorService> mExecutorService = new AtomicReference<>(null);

    static void setLog(boolean log) {
        mLog.set(log);
    }

    static boolean isLog() {
        return mLog.get();
    }

    /**
     * Returns at once and swaps the listener later, so records logged before this call still reach
     * the old listener.
     */
    static void setLogListener(final PclLog.Listener listener) {
        runSetListenerTask(getExecutorService(), listener);
    }

    static PclLog.Listener getLogListener() {
        return mListener.get();
    }

    /**
     * False while no listener is set, or until a queued set-listener task has run.
     */
    static boolean isLogcat() {
        return mListener.get() instanceof LogcatPclLogListener;
    }

    static void setLogPath(final Context context, final String path) {
        // A null path falls back to the app's external files directory, or to its internal one
        // while external storage is unavailable.
        String filePath = path;
        if (filePath == null) {
            File dir = context.getExternalFilesDir(null);
            filePath = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
        }
        runSetPathTask(getExecutorService(), filePath);
    }

    static String getLogPath() {
        return mPath.get();
    }

    private PclLogManager() {
        // Unused
    }

    /**
     * Synchronized so that two callers cannot each create an executor. A cleared reference and a
     * shut-down executor both lead to a new one.
     */
    private static synchronized ExecutorService getExecutorService() {
        ExecutorService service = mExecutorService.get();
        if ((service == null) || (service.isShutdown())) {
            mExecutorService.set(Executors.newSingleThreadExecutor());
        }
        return mExecutorService.get();
    }

    /**
     * True only when the record was queued. The date is kept in the record but does not reach the
     * logcat line.
     */
    static boolean log(final PclLog.Level level, final String tag, final String message,
            final Date date) {
        if (mLog.get()) {
            return runLogTask(getExecutorService(), new PclLog.Log(tag, date, level, message));
        } else {
            return false;
        }
    }

    private static boolean runLogTask(final ExecutorService service, final PclLog.Log log) {
        // Example: with 100 tasks pending, the next record is dropped. Records are accepted again
        // once a task finishes and the counter falls to 99.
        if ((service == null) || (mTaskCounter.get() >= TASK_MAX)) {
            return false;
        } else {
            // Counted before submit, so a task that is idling in waitForLog sees this record
            // coming and does not retire the executor.
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {

                    @Override
                    public void run() {
                        Log.println(log.getLevel().getValue(), log.getTag(), log.getMessage());
                        PclLog.Listener listener = mListener.get();
                        try {
                            if (listener != null) {
                                listener.load();
                                listener.onLogEvent(log);
                            }
                            // The task that empties the queue holds the only executor thread while
                            // it waits. Tasks queued meanwhile run once waitForLog returns. The
                            // reset keeps the counter from going below zero.
                            if (mTaskCounter.decrementAndGet() <= 0) {
                                mTaskCounter.set(0);
                                waitForLog();
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt from the listener restores the interrupt flag, removes
                            // that listener and clears the counter without the idle wait.
                            Thread.currentThread().interrupt();
                            Log.w(TAG, Log.getStackTraceString(ie));
                            listener.remove();
                            mTaskCounter.set(0);
                        }
                    }
                });
            } catch (RejectedExecutionException rie) {
                Log.e(TAG, Log.getStackTraceString(rie));
                mTaskCounter.decrementAndGet();
                // The executor was shut down idle after it was handed out: a new one takes it.
                return runLogTask(getExecutorService(), log);
            }
            return true;
        }
    }

    private static boolean runSetPathTask(final ExecutorService service, final String path) {
        if ((service == null) || (mTaskCounter == null)) {
            return false;
        } else {
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        mPath.set(path);
                        PclLog.Listener listener = mListener.get();
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(path);
                        }
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException rie) {
                Log.e(TAG, Log.getStackTraceString(rie));
                mTaskCounter.decrementAndGet();
                return runSetPathTask(getExecutorService(), path);
            }
            return true;
        }
    }

    private static boolean runSetListenerTask(final ExecutorService service,
            final PclLog.Listener listener) {
        if (service == null) {
            return false;
        } else {
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {
                    @SuppressWarnings("PMD.NullAssignment")
                    @Override
                    public void run() {
                        // A file listener gets the current path before log tasks can see it. A
                        // path queued earlier has already been applied, because tasks run in
                        // order.
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(mPath.get());
                        }
                        // getAndSet installs the new listener first. The old one is removed only
                        // after that.
                        PclLog.Listener old = mListener.getAndSet(listener);
                        if (old != null) {
                            old.remove();
                        }
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException rie) {
                Log.e(TAG, Log.getStackTraceString(rie));
                mTaskCounter.decrementAndGet();
                return runSetListenerTask(getExecutorService(), listener);
            }
            return true;
        }
    }

    /**
     * Runs on the executor thread. It polls every 100 ms, up to 100 times (about 10 seconds), and
     * returns as soon as new work is counted. If none arrives, it clears the reference so new
     * calls build a fresh executor, queues a task that removes the listener, and shuts down;
     * shutdown still runs that queued task.
     */
    private static void waitForLog() {
        try {
            int pendingTasks = 0;
            for (int i = 0; i < 100; ++i) {
                Thread.sleep(100);
                pendingTasks = mTaskCounter.get();
                if (pendingTasks > 0) {
                    break;
                }
            }
            if (pendingTasks <= 0) {
                ExecutorService service = mExecutorService.getAndSet(null);
                Log.v(TAG, "Stopping");
                if (service != null) {
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            PclLog.Listener listener = mListener.get();
                            if (listener != null) {
                                listener.remove();
                            }
                        }
                    });
                    service.shutdown();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }
}
