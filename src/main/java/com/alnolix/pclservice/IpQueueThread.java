/*
 * Moves byte arrays from one blocking queue to a SendBufferInterface target until it is stopped,
 * cancelled or given an empty array. It counts down the shared latch as soon as it runs, letting
 * the starter's await() proceed. It polls with a 100 ms timeout, so the stop flag is checked at
 * least that often.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IpQueueThread extends ComThread {

    private BlockingQueue<byte[]> mIpQueue;
    private SendBufferInterface mSendBufferInterface;
    private CountDownLatch mLatch;

    public IpQueueThread(BlockingQueue<byte[]> aIpQueue, SendBufferInterface aSendBufferInterface, CountDownLatch aLatch) {
        mIpQueue = aIpQueue;

        mSendBufferInterface = aSendBufferInterface;
        mLatch = aLatch;
    }

    public void run() {
        PclLog.d(TAG, "IpQueueThread %d: Started", this.getId());
        mLatch.countDown();
        try {
            PclLog.d(TAG, "IpQueueThread %d:  wait", this.getId());
            while (!checkInterruption(new InterruptedException())) {
                // Example: with nothing queued, poll returns null after 100 ms and the loop checks
                // again; the interrupt from cancel() makes poll throw, which ends the thread
                // through the catch.
                byte[] buffer = mIpQueue.poll(100, TimeUnit.MILLISECONDS);
                if (buffer != null) {
                    if (buffer.length == 0) {
                        break;
                    }
                    // With no target, buffers are taken from the queue and dropped.
                    if (mSendBufferInterface != null) {
                        mSendBufferInterface.write(buffer);
                    }
                }
            }
        } catch (InterruptedException e) {
            PclLog.d(TAG,
                    String.format("IpQueueThread %d:  Interrupted", this.getId()));
        }
        PclLog.d(TAG, String.format("IpQueueThread %d:  Ended", getId()));
    }

    /**
     * Interrupting wakes a pending poll at once instead of after its timeout.
     */
    @Override
    protected void cancel() {
        super.cancel();
        interrupt();
    }

    public interface SendBufferInterface {
        void write(byte[] buffer) throws InterruptedException;

    }
}
