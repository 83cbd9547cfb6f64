/*
 * Base for a link driver thread that starts three helper threads around two fair SynchronousQueues
 * once its link is up. IpRxThread drains IpRxQueue into this driver's write(), IpThread is given
 * this driver, and IpTxThread drains IpTxQueue into IpThread's write(). manageConnectedSocket()
 * starts them, and manageDisconnectedSocket() cancels each one and waits for it to end. A handler
 * turns MSG_CLOSE_IP into the subclass's close().
 */
package com.alnolix.pclservice;

import android.os.Handler;
import android.os.Message;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

public abstract class ComDriverThread extends ComThread implements IpQueueThread.SendBufferInterface {
    protected static final int MSG_CLOSE_IP = 0x1338;
    IpThread mIpThread = null;
    IpQueueThread mIpTxThread = null;
    IpQueueThread mIpRxThread = null;
    BlockingQueue<byte[]> IpTxQueue;
    BlockingQueue<byte[]> IpRxQueue;
    protected BluetoothService bluetoothService;
    /**
     * Created again for each connection; the queue threads count it down when they start.
     */
    CountDownLatch mLatch;

    // Handler that closes the connection on MSG_CLOSE_IP
    protected Handler mUpdateHandler = new Handler() {

        // The handler comes from the no-argument Handler constructor, so it is bound to the Looper
        // of the thread that constructs the driver.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_IP:
                    close();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    ComDriverThread(BluetoothService aService) {
        bluetoothService = aService;
        // Fair SynchronousQueues hold no elements: each put() waits for a poll() by the matching
        // queue thread, and waiting producers are served in arrival order.
        IpTxQueue = new SynchronousQueue<byte[]>(true);
        IpRxQueue = new SynchronousQueue<byte[]>(true);
    }

    protected void manageConnectedSocket() throws InterruptedException {
        // A new latch of three for each connection; await() below returns only when it reaches
        // zero, so the driver does not use the link before the threads have started.
        mLatch = new CountDownLatch(3);

        PclLog.d(TAG, "%s: manageConnectedSocket start threads", this.getClass().getSimpleName());
        // start IpRxThread
        mIpRxThread = new IpQueueThread(IpRxQueue, this, mLatch);
        mIpRxThread.start();

        // start IpThread
        mIpThread = new IpThread(this);
        mIpThread.start();

        // start IpTxThread
        mIpTxThread = new IpQueueThread(IpTxQueue, mIpThread, mLatch);
        mIpTxThread.start();

        mLatch.await();

        PclLog.d(TAG, "%s: manageConnectedSocket Threads running", this.getClass().getSimpleName());
    }

    /**
     * Stops the transmit side first, then IpThread, then the receive side. Each wait checks
     * isAlive() every 10 ms and gives up once this thread is interrupted; an interrupt caught from
     * sleep is set again so callers still see it. Threads that were never started or have already
     * ended are skipped.
     */
    protected void manageDisconnectedSocket() {

        PclLog.d(TAG, "%s: manageDisconnectedSocket stop threads", this.getClass().getSimpleName());


        if ((mIpTxThread != null) && mIpTxThread.isAlive()) {
            PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpTxThread", this.getClass().getSimpleName());
            mIpTxThread.cancel();
            while (!isInterrupted() && mIpTxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    interrupt();
                    break;
                }
            }
        }

        if ((mIpThread != null) && mIpThread.isAlive()) {
            PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpThread", this.getClass().getSimpleName());
            mIpThread.cancel();
            while (!isInterrupted() && mIpThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    interrupt();
                    break;
                }
            }
        }

        if ((mIpRxThread != null) && mIpRxThread.isAlive()) {
            PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpRxThread", this.getClass().getSimpleName());
            mIpRxThread.cancel();
            while (!isInterrupted() && mIpRxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    interrupt();
                    break;
                }
            }
        }
        PclLog.d(TAG, "%s: manageDisconnectedSocket threads stopped", this.getClass().getSimpleName());
    }

    public abstract void close();
}
