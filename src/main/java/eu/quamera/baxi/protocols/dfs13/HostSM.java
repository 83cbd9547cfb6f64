/*
 * A thread that takes messages from the HOST queue and sends each DATA payload over a socket to
 * the host. It then reads a reply whose first two bytes give the packet size and forwards the
 * whole reply to the DFS13 controller queue. Connect, send and missing-reply failures are reported
 * to that controller queue as error-typed ControlCommands. startHostSM must run before the loop
 * starts, because it sets the log, the timeout and the socket that the send and receive steps use.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HostSM extends Thread
{


    /**
     * Caps both receive buffers; a reply that would exceed 1024 bytes in total ends the read.
     */
    public static final int MAX_SIZE_HOST_RECEIVE_BUF = 1024;
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static final int APPLICATION_TIMEOUT = 60000;
    /**
     * Checked right after each queue receive, so a message taken after it is set is dropped
     * without handling.
     */
    public boolean _exitThread = false;
    /**
     * Static, so every HostSM instance shares one send and receive timeout, and each startHostSM
     * call overwrites it.
     */
    private static int _recTimeoutInMilliSeconds;
    private NetsMessageQueueMap _msgQueueMap;
    private SocketIO _clientSocketIO;
    /**
     * Volatile so that a stopThread call from another thread is seen by the loop at its next
     * check.
     */
    private volatile boolean running = false;
    protected FileAccess fileAccessHostCtrl;
    /**
     * One DataReceived object is reused for every reply, and each successful read gives it a fresh
     * data array.
     */
    DataReceived dataMsg = new DataReceived(Message.Type.DATA);

    private byte[] _receivebuffer = new byte[MAX_SIZE_HOST_RECEIVE_BUF];
    private byte[] _receivebufferTotal = new byte[MAX_SIZE_HOST_RECEIVE_BUF];
    byte[] dataToCopy;


    public HostSM(NetsMessageQueueMap msgQueueMap)
    {
        _msgQueueMap = msgQueueMap;
        _exitThread = false;
    }

    public static int getTimeoutInMilliSeconds()
    {
        return _recTimeoutInMilliSeconds;
    }

    public static void setTimeoutInMilliSeconds(int timeoutInMilliSeconds)
    {
        _recTimeoutInMilliSeconds = timeoutInMilliSeconds;
    }

    /**
     * Creates the socket object only; handleSendToHostRequest checks the connection and connects
     * when needed before each send.
     */
    public void startHostSM(int port, String ip, int timeout, FileAccess fileAccessHostCtrl)
    {
        this.fileAccessHostCtrl = fileAccessHostCtrl;
        _recTimeoutInMilliSeconds = timeout;
        _clientSocketIO = new SocketIO(port, ip);

    }

    public void stopHostSM()
    {
        // Does nothing if startHostSM has not yet created the socket.
        if (_clientSocketIO != null)
        {
            _clientSocketIO.socketClose();
        }
    }

    private void reportToController(ControlCommand.EnCommand command)
    {
        ControlCommand ctrlCmd = new ControlCommand(command, Message.UsrMsgType.ERROR);
        _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("HostSM.ReportToController", ctrlCmd);
    }

    /**
     * Returns true only when every byte was sent; on any failure it reports to the controller,
     * then tries one reconnect.
     */
    private boolean handleSendToHostRequest(DataReceived msg)
    {
        boolean result = false;
        boolean _sockIsReady;

        // An open connection is reused, and a connect is attempted only when none is open.
        _sockIsReady = _clientSocketIO.isConnected();
        if (!_sockIsReady)
            _sockIsReady = _clientSocketIO.connect();

        if (_sockIsReady)
        {

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse receiveLengthTotal dataToHost=\\ " + new String(msg.getdata(), StandardCharsets.UTF_8) + "\">\n");

            //Send
            int lengthTotal = _clientSocketIO.send(msg.getdata(), _recTimeoutInMilliSeconds);
            // Only a full-length send counts as success; a short send reports HOST_SEND_FAIL.
            if (lengthTotal == msg.getdata().length)
            {
                result = true;
            } else
                {
                reportToController(ControlCommand.EnCommand.HOST_SEND_FAIL);
               }
        }
        else
            {
            reportToController(ControlCommand.EnCommand.HOST_CONNECT_FAILED);
            }

        // A failed send still returns false after the reconnect, so the caller waits for no reply.
        if (result == false)
            _clientSocketIO.connect();  // Reconnect on error.

        return result;
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives
     * "0AFF". The 0xFF mask keeps bytes of 0x80 and above from giving a negative index.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Polls the socket and appends each read to _receivebufferTotal until the size-prefixed packet
     * is complete. On success the reply goes to the controller; otherwise HOST_NO_RESPONSE is
     * reported.
     */
    private void receiveHostResponse()
    {

        int receiveLength = 0;
        int receiveLengthTotal = 0;
        int hostPacketSize = 0;

        // Until two bytes have arrived, hostPacketSize is 0, so the loop keeps reading while reads
        // return data. After that it reads until the total reaches hostPacketSize + 2.
        do
        {

            receiveLength = _clientSocketIO.pollReceive(_receivebuffer, MAX_SIZE_HOST_RECEIVE_BUF, _recTimeoutInMilliSeconds);

            // The first two bytes hold the packet size; a first read of one byte leaves the
            // second to this read.
            if (receiveLengthTotal < 2 && receiveLengthTotal + receiveLength >= 2) {
                // For example, prefix bytes 0x01 0x2C give 256 + 44 = 300, so the loop waits for
                // 302 bytes.
                hostPacketSize = ((receiveLengthTotal == 0 ? _receivebuffer[0] : _receivebufferTotal[0]) << 8) + (_receivebuffer[1 - receiveLengthTotal] & 0xFF);
            }

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse hostPacketSize=\\\"" + hostPacketSize + "receiveLength: " + receiveLength + "receiveLengthTotal: " + receiveLengthTotal + "\">\n");


            // A negative read, or one that would overflow the total buffer, stops the loop without
            // copying that read.
            if (receiveLength < 0 || receiveLength > MAX_SIZE_HOST_RECEIVE_BUF - receiveLengthTotal)
            {
                break;
            }

            System.arraycopy(_receivebuffer, 0, _receivebufferTotal, receiveLengthTotal, receiveLength);
            receiveLengthTotal += receiveLength;

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse receiveLengthTotal3=\\\"" + receiveLengthTotal + "\">\n");
        }
        while (receiveLength > 0 && receiveLengthTotal < (hostPacketSize + 2));

        fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse receiveLengthTotal99999999=\\\"" + receiveLengthTotal + "\">\n");

        boolean result = false;
        // The whole packet must be present and the size must exceed 2. A size of 2 or less counts
        // as no response, even when bytes arrived.
        if ((receiveLengthTotal >= (hostPacketSize + 2)) && (hostPacketSize > 2)) {
        result = true;
        }

        if (result)
        {
            // The reply is copied out at its exact received length, including the two size bytes,
            // because _receivebufferTotal is reused on the next call.
            dataToCopy = new byte[receiveLengthTotal];

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse dataFromHostBinary data _receivebufferTotal=\\ " + Arrays.toString(_receivebufferTotal) + "\">\n");
            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse dataFromHost _receivebufferTotal=\\ " +  "\n");

            System.arraycopy(_receivebufferTotal, 0, dataToCopy, 0, receiveLengthTotal);

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse getMessageQueueHandler dataToCopy=\\ " + dataToCopy + "\">\n");


            dataMsg.setdata(dataToCopy);

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse getMessageQueueHandler dataFromHost=\\ " + new String(dataMsg.getdata(), StandardCharsets.UTF_8) + "\">\n");
            // The same dataMsg object goes to the controller for every reply, with only its data
            // array replaced.
            _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
                    "HostSM.ReceiveHostResponse", dataMsg);
            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse receiveLengthTotal4 dataFromHost=\\ " + new String(dataMsg.getdata(), StandardCharsets.UTF_8) + "\">\n");

            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: " + _recTimeoutInMilliSeconds + "\n<HostSM.ReceiveHostResponse receiveLengthTotal5=\\\"" + new String(dataMsg.getdata(), StandardCharsets.UTF_8) + "\">\n");
        }
        else
        {
            reportToController(ControlCommand.EnCommand.HOST_NO_RESPONSE);
            fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "<HostSM.ReceiveHostResponse receiveLengthTotal6=\\\"" + ControlCommand.EnCommand.HOST_NO_RESPONSE.getValue() + "\">\n");
        }
    }


    public void stopThread()
    {
        running = false;
    }




    /**
     * Takes one HOST message per pass and handles it by type until stopThread clears running or
     * _exitThread is set.
     */
    public void doMainHostSMLoop()
    {

        Message msg;
        running = true;

        while (running == true)
        {
            msg = _msgQueueMap.getMessageQueueHandler(QueueType.HOST).receive("HostSM.DoMainHostSMLoop", 0);

            // Stop if thread exit was requested
            if (_exitThread) break;

            if (msg != null)
            {
                switch (msg.getMsgType())
                {

                    case DATA: // Received a request to contacting host
                        DataReceived dataMsg = (DataReceived) msg;

                        //Send data and if success, forward to receiver

                        boolean sent = handleSendToHostRequest(dataMsg);
                        // True means the send succeeded, so only then is a reply awaited.
                        if (sent == true)
                        {
                            // A reply is read only after a complete send, so a failed send leaves
                            // the loop free for the next message.
                            receiveHostResponse();

                        }
                        break;

                    case CONTROL_COMMAND:
                        ControlCommand controlCmd = (ControlCommand) msg;
                        // Only HOST_DISCONNECT_REQ acts here; other control commands are ignored.
                        if (controlCmd.getctrlCmd() == ControlCommand.EnCommand.HOST_DISCONNECT_REQ)
                        {
                            _clientSocketIO.socketClose();
                        }
                        break;

                    case CLOSE: // End of session disconnect socketIO
                        // Closes the socket but does not end the loop, so later DATA messages go
                        // through the reconnect path.
                        stopHostSM();
                        break;

                    default:
                        // Any other message type is passed to NetsError's fatal handler.
                        NetsError.getInstance().fatal("DoMainHostSMLoop unknown message.");
                }

            }


        }
    }

    @Override
    public void run()
    {
        doMainHostSMLoop();

    }


}
