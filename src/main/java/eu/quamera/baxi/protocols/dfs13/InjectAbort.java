/*
 * Sends an injected admin-cancel GuiCommand to the DFS13 controller queue one second after
 * delayedAdminCancel is called, on a thread of its own. The sleep and the send run inside a
 * synchronized method. When several calls overlap on one instance, each cancel therefore waits for
 * the previous one to finish, then sleeps its own full delay.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class InjectAbort implements Runnable
{
    private static final int DELAY_BEFORE_ADMIN_CANCEL_IN_MS = 1000;
    private NetsMessageQueueMap _msgQueueMap;
    private Thread _fireAbortThread;

    public InjectAbort(NetsMessageQueueMap msgQueueMap )
    {
     _msgQueueMap = msgQueueMap;
    }


    private synchronized void fireDelayedAdminCancelLoop()
    {
        // Delay before sending the admin cancel.
        try
        {
            Thread.sleep(DELAY_BEFORE_ADMIN_CANCEL_IN_MS);
        }
        catch (InterruptedException ex)
        {
            BaxiDebug.Print("Thread interrupted in fireDelayedAdminCancelLoop in InjectAbort!");
        }
        _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
                "InjectAbort.FireDelayedAdminCancelLoop", createAdminAbortGuiCommandMessage());
    }

    public GuiCommand createAdminAbortGuiCommandMessage()
    {
        GuiCommand adminCancel = new GuiCommand(GuiCommand.enCommand.GUICMD_INJECTED_ADMIN_CANCEL);
        adminCancel.setOperID("0000");
        int NORMAL_CANCEL = 12594;
        adminCancel.setAdminCode(NORMAL_CANCEL);
        return adminCancel;
    }

    public void delayedAdminCancel()
    {
        // Each call starts a new thread, and the field keeps only the latest one.
        _fireAbortThread = new Thread(this);
        _fireAbortThread.start();
    }

    @Override
    public void run()
    {
        fireDelayedAdminCancelLoop();
    }

}
