/*
 * Base thread that turns two flags and the interrupt status into checks for worker loops, which
 * pass in the exception to throw. cancel() sets the one-way stop flag, which the checks report as
 * true. setIdle(true) makes checkIdle() throw, and an interrupt makes both checks throw.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ComThread extends Thread {
    protected static final String TAG = "PCLSERVICELIB_2.21.01";
    //Stopping should only be set to true once the object should be discarded
    protected AtomicBoolean mStopping = new AtomicBoolean(false);
    //While idle is set, checkIdle() throws
    protected AtomicBoolean mIdle = new AtomicBoolean(false);

    void cancel() {
        PclLog.d(TAG, "%s %d: Cancelling...", this.getClass().getSimpleName(), this.getId());
        mStopping.set(true);
    }

    void setIdle(boolean aIdle) {
        PclLog.d(TAG, "%s %d: idle %b", this.getClass().getSimpleName(), this.getId(), aIdle);
        mIdle.set(aIdle);
    }

    /**
     * Reads this thread's flag with isInterrupted(), which does not clear it, so a call made from
     * another thread is checked against this thread's state.
     */
    protected boolean checkInterruption(InterruptedException e) throws InterruptedException {
        if (isInterrupted()) {
            throw e;
        }
        return mStopping.get();
    }

    protected boolean checkIdle(InterruptedException e) throws InterruptedException {
        if(mIdle.get()) {
            throw e;
        }
        return checkInterruption(e);
    }
}
