/*
 * Runs a local UNIX-domain socket server that serves one peer at a time, putting each block it
 * reads into the driver's IpRxQueue and writing outgoing buffers back to the same peer. run()
 * creates the server socket and releases mLatch, then loops: while no peer is connected it blocks
 * in accept() and opens the streams, otherwise it blocks in read(). cancel(), called from another
 * thread, closes the sockets to unblock accept() or read(). It interrupts the thread only when the
 * thread is outside accept(). The socket and stream fields are shared with write() and the close
 * helpers under separate locks, and a lost connection leads to an MSG_CLOSE_IP message to the
 * driver's update handler.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Message;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class IpThread extends ComThread implements IpQueueThread.SendBufferInterface
{
    // Server port
    private static final int RCVPORT = 5184;

    // UNIX socket
    private LocalServerSocket mmIpServerSocket;
    // Socket of the accepted connection
    private LocalSocket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;

    private final ComDriverThread mComDriverThread;

    /**
     * These locks are static, so every IpThread instance shares them; each guards the field named
     * after it against the threads that call write(), cancel() and the close helpers.
     */
    private static final Object mIpOutStreamLock = new Object();
    private static final Object mIpInStreamLock = new Object();
    private static final Object mIpSocketLock = new Object();
    private static final Object mIpServerSocketLock = new Object();
    private AtomicBoolean mStopping = new AtomicBoolean(false);
    /**
     * Cleared while the thread is blocked in accept(), so cancel() ends that wait by closing the
     * server socket rather than by interrupt().
     */
    private AtomicBoolean mCanInterrupt = new AtomicBoolean(true);
    private AtomicBoolean mIdle = new AtomicBoolean(false);

    public IpThread(ComDriverThread comDriverThread)
    {
        mComDriverThread = comDriverThread;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    @Override
    public void run()
    {
        try
        {
            PclLog.d(TAG, "IpThread: Started");
            // The name is the text "127.0.0.1." followed by the port number, giving
            // "127.0.0.1.5184"; a client must connect to that same local socket name.
            mmIpServerSocket = new LocalServerSocket("127.0.0.1." + RCVPORT);
            // Released once the server socket exists so whoever waits on mLatch can continue; the
            // outer catch releases it too, so a failed creation never leaves that waiter blocked.
            mComDriverThread.mLatch.countDown();
            while (!checkInterruption(new InterruptedException()))
            {
                byte[] buffer = new byte[8192];

                // Server side case only
                if(mmIpSocket == null && mmIpServerSocket != null)
                {
                    // Checked before each accept() attempt, but its result is ignored here, unlike
                    // after a failed accept where a true result ends the loop.
                    checkIdle(new InterruptedException());
                    try
                    {
                        mCanInterrupt.set(false);
                        // Blocking accept()
                        // Can be interrupted by cancel()
                        PclLog.d(TAG, "IpThread: Calling accept...");
                        mmIpSocket = mmIpServerSocket.accept();
                        mCanInterrupt.set(true);
                        // Only this app's own process (the PCL stack) may take the link; a peer
                        // of another user id is closed and the next pass accepts again.
                        if (mmIpSocket.getPeerCredentials().getUid() != Process.myUid())
                        {
                            PclLog.w(TAG, "IpThread: foreign peer refused");
                            closeLocalSocket();
                        }
                    }
                    catch (IOException exception)
                    {
                        PclLog.i(TAG, exception);
                        // A peer whose credentials cannot be read is not kept either.
                        closeLocalSocket();
                        // A SocketException ends the thread at once; the finally block still
                        // closes everything and posts MSG_CLOSE_IP.
                        if(exception instanceof SocketException)
                        {
                            // This is not a real error.
                            // The call to ServerSocket.close() caused
                            // the socket to be closed, so accept()
                            // throws SocketException
                            return;
                        }
                        // After an accept error other than SocketException, the loop ends if
                        // checkIdle reports true; otherwise it waits one second and retries
                        // accept() on a later pass.
                        if(checkIdle(new InterruptedException()))
                        {
                            break;
                        }

                        sleep(1000);
                    }

                    // Held while opening the streams so closeLocalSocket(), run from cancel() on
                    // another thread, cannot close or null mmIpSocket between the null check and
                    // getInputStream().
                    synchronized(mIpSocketLock)
                    {
                        if(mmIpSocket != null)
                        {
                            PclLog.d(TAG, "IpThread: Connection accepted");

                            // Open streams
                            try
                            {
                                mmIpInStream = mmIpSocket.getInputStream();
                                // Set under the lock that write() takes, so the Tx thread sees it.
                                synchronized(mIpOutStreamLock)
                                {
                                    mmIpOutStream = mmIpSocket.getOutputStream();
                                }
                            }
                            catch (IOException e)
                            {
                                PclLog.w(TAG, e);
                            }
                        }
                        else
                        {
                            PclLog.d(TAG, "IpThread: accept failed");
                        }
                    }

                }

                // Blocking read()
                // Can be interrupted by cancel()
                if(mmIpInStream != null && !checkInterruption(new InterruptedException()))
                {
                    try
                    {
                        // Blocks until at least one byte arrives or the peer closes its side,
                        // which returns -1.
                        int length = mmIpInStream.read(buffer);
                        if (length != -1 && !checkInterruption(new InterruptedException()))
                        {
                            // Trims the array to the bytes actually read: a 100-byte read queues a
                            // 100-element array, not 8192.
                            buffer = Arrays.copyOf(buffer, length);
                            mComDriverThread.IpRxQueue.put(buffer);
                        }
                        else
                        {
                            PclLog.d(TAG, "IpThread: End of stream");
                            // Closing the streams also closes and clears mmIpSocket, so the next
                            // pass goes back to accept() and waits for a new peer.
                            closeIpStreams();
                            //
                            // The connection is dead
                            // Notify the update handler
                            //
                            Message msg = mComDriverThread.mUpdateHandler
                                    .obtainMessage(ComDriverThread.MSG_CLOSE_IP);
                            // dispatchMessage() runs the handler's code on this thread before
                            // returning, instead of queuing the message.
                            mComDriverThread.mUpdateHandler.dispatchMessage(msg);
                        }
                    }
                    catch (IOException exception)
                    {
                        // IOException may happen when the stream is closed
                        // during a shutdown.
                        PclLog.d(TAG, exception);
                        closeIpStreams();
                        //
                        // The connection is dead
                        // Notify the update handler
                        //
                        Message msg = mComDriverThread.mUpdateHandler
                                .obtainMessage(ComDriverThread.MSG_CLOSE_IP);
                        mComDriverThread.mUpdateHandler.dispatchMessage(msg);
                    }
                }
            }
        }
        catch (IOException exception)
        {
            PclLog.w(TAG, "IpThread: new ServerSocket failed");
            mComDriverThread.mLatch.countDown();
        }
        catch (InterruptedException exception)
        {
            // Also reached when sleep() or another blocking call is interrupted by cancel(); it is
            // handled as a normal stop.
            PclLog.i(TAG, exception);
        }
        finally
        {
            // Runs on every exit path, so MSG_CLOSE_IP is posted even after a normal stop;
            // handlers must tolerate repeated MSG_CLOSE_IP messages.
            closeIpStreams();
            //
            // The connection is dead
            // Notify the update handler
            //
            Message msg = mComDriverThread.mUpdateHandler.obtainMessage(ComDriverThread.MSG_CLOSE_IP);
            mComDriverThread.mUpdateHandler.dispatchMessage(msg);

            closeLocalSocket();
            closeServerSocket();
            PclLog.d(TAG, "IpThread: Ended");
        }
    }

    /**
     * Called through SendBufferInterface by the Tx thread. The output lock is held across the null
     * check, write and flush, so closeIpStreams() cannot close the stream mid-write. With no
     * connected peer the buffer is dropped silently, and a write IOException is only logged; the
     * loss of the link is reported by the read side through MSG_CLOSE_IP.
     */
    @Override
    public void write(byte[] buffer) throws InterruptedException
    {
        synchronized(mIpOutStreamLock)
        {
            if(mmIpOutStream != null && !checkInterruption(new InterruptedException()))
            {
                try
                {
                    mmIpOutStream.write(buffer);
                    mmIpOutStream.flush();
                }
                catch (IOException e)
                {
                    PclLog.d(TAG, "IpThread: write IOException");
                }
            }
        }
    }

    /**
     * Closing the peer and server sockets makes a blocked accept() or read() return with an
     * exception. Each close helper checks for null first, so cancel() can overlap with run()'s own
     * cleanup.
     */
    @Override
    void cancel()
    {
        super.cancel();
        closeLocalSocket();
        closeServerSocket();
        if(mCanInterrupt.get())
        {
            interrupt();
        }
    }

    /**
     * Each stream is cleared even when close() fails, so write() and later calls see no stream.
     * The socket is closed last. A second call finds every field null and only logs.
     */
    private void closeIpStreams()
    {
        PclLog.d(TAG, "IpThread: closeIpStreams");
        synchronized(mIpInStreamLock)
        {
            if (mmIpInStream != null)
            {
                try
                {
                    mmIpInStream.close();
                }
                catch (IOException e)
                {
                    PclLog.w(TAG, e);
                }
                mmIpInStream = null;
            }
        }
        synchronized(mIpOutStreamLock)
        {
            if (mmIpOutStream != null)
            {
                try
                {
                    mmIpOutStream.close();
                }
                catch (IOException e)
                {
                    PclLog.w(TAG, e);
                }
                mmIpOutStream = null;
            }
        }
        closeLocalSocket();
    }

    /**
     * Shuts output, then input, then closes the socket. If any step throws, the remaining steps
     * are skipped, but the field is still cleared, so run() returns to accept() on its next pass.
     */
    private void closeLocalSocket()
    {
        synchronized(mIpSocketLock)
        {
            if (mmIpSocket != null)
            {
                try
                {
                    PclLog.d(TAG, "IpThread: shutdownOutput");
                    mmIpSocket.shutdownOutput();
                    PclLog.d(TAG, "IpThread: shutdownInput");
                    mmIpSocket.shutdownInput();
                    PclLog.d(TAG, "IpThread: close socket");
                    mmIpSocket.close();
                }
                catch (IOException e)
                {
                    PclLog.w(TAG, e);
                }
                mmIpSocket = null;
            }
        }
    }

    /**
     * Shuts the descriptor down in both directions before close(). shutdownServerSocket() swallows
     * its own errors, so close() is still attempted.
     */
    private void closeServerSocket()
    {
        synchronized(mIpServerSocketLock)
        {
            if (mmIpServerSocket != null)
            {
                try
                {
                    PclLog.d(TAG, "IpThread: close server socket");
                    shutdownServerSocket();
                    mmIpServerSocket.close();
                }
                catch (IOException e)
                {
                    PclLog.w(TAG, e);
                }
            }
        }
    }

    /**
     * Catches Exception, so any shutdown failure is only logged at info level and never reaches
     * the caller.
     */
    private void shutdownServerSocket()
    {
        try
        {
            PclLog.d(TAG, "IpThread: shutdownServerSocket");
            Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
        }
        catch(Exception e)
        {
            PclLog.i(TAG, e);
        }
    }
}
