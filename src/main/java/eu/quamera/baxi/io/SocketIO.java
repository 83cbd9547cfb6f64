package eu.quamera.baxi.io;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.NetsError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Blocking client socket to a fixed address and port, with single-read and polling receive
 * helpers.
 */
public class SocketIO  
{
	private static final int WAIT_ON_SOCKET_CONNECT_IN_SECONDS = 10;
	private static final int WAIT_ON_SOCKET_RECEIVE_IN_MS = 100;
	
	private int _port;
	private InetAddress _ipAddress;

	private Socket _sockClient;			
	private DataOutputStream socketWriter;	
	private DataInputStream socketReader;		

    public SocketIO(int port, String ipAddress) 
    { 
		// An unresolvable host is reported as fatal and leaves the address null, which makes a
		// later connect return false.
		_ipAddress = getIPAddress(ipAddress);
    	_port = port;
    	_sockClient = null;
    } 

	private InetAddress getIPAddress(String ipAddress)
	{
		InetAddress address = null;
		try
		{
			address = InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException e)
		{
			NetsError.getInstance().fatal("Could not parse IP address:" + e.toString());
		}
		return address;
	}

    /**
     * A short read probes the stream, because isConnected stays true after the peer drops: it
     * ends at once at the end of the stream, and what it reads is kept for the next receive.
     */
    public boolean isConnected()
    {
    	boolean result = false;
    	if (_sockClient!=null){
    		result = _sockClient.isConnected() && (!_sockClient.isClosed()); 
        	if (result) {
        		try{
        			_sockClient.setSoTimeout(1);
        			socketReader.mark(1);
        			try {
        				if (socketReader.read() < 0)
        					result = false;
        				socketReader.reset();
        			} catch (SocketTimeoutException e) {
        				// Nothing to read: the link is up
        			}
        			_sockClient.setSoTimeout(0);
        		} catch (IOException e) {
        			result = false;
        			BaxiDebug.Print("Disconnected: error code !" + e.toString());
        		}
        	}
    	}
    	return result;
    }
    
    public boolean connect() 
    {
		boolean result = true;       
		// Any previous socket is closed first so a reconnect never leaves two sockets open.
		socketClose();
		try
		{
			if (_ipAddress == null)
				throw new UnknownHostException("No address for the host");
			_sockClient = new Socket(_ipAddress, _port);
			socketReader = new DataInputStream(new BufferedInputStream(_sockClient.getInputStream()));
			socketWriter = new DataOutputStream(_sockClient.getOutputStream());
		}
		catch (IOException e)
		{
			BaxiDebug.Print("Socket create failed:" + e.toString());
			result =  false;
		}
		return result;
	}
	
	public void socketClose()
	{
		if (_sockClient != null)
		{
			try
			{
				_sockClient.close();
				_sockClient = null;
			}
			catch (IOException e)
			{
				BaxiDebug.Print("Socket close failed:" + e.toString());
			}
		}
	}
	
	/**
	 * @param rcvBuffer buffer to read into
	 * @param timeout socket read timeout in milliseconds
	 * @return number of bytes read, 0 on timeout, error or when the peer has closed the connection
	 */
	public int receive(byte[] rcvBuffer, int timeout)
	{
		int receivedBytes = 0;
		try
		{
			// Calling this before a successful connect throws NullPointerException, since
			// _sockClient is still null.
			if (_sockClient.isConnected())
			{
				_sockClient.setSoTimeout(timeout);
				receivedBytes = socketReader.read(rcvBuffer);
				if (receivedBytes < 0)
					receivedBytes = 0; // The peer closed the connection
			}
		}
		catch (SocketTimeoutException e)
		{
			BaxiDebug.Print("Receive SocketTimeoutException:" + e.toString());
		}
		catch (IOException e)
		{
			BaxiDebug.Print("Receive IOException:" + e.toString());
		}
		try
		{
			// The timeout is reset to zero so later reads block without limit again.
			_sockClient.setSoTimeout(0);
		}
		catch (IOException e)
		{
			BaxiDebug.Print("setSoTimeout error:" + e.toString());
		}
		return receivedBytes;
	}

	/**
	 * Polls the socket in steps of WAIT_ON_SOCKET_RECEIVE_IN_MS until data arrives or the timeout is used up.
	 * @param rcvBuffer buffer to read into
	 * @param fillLen maximum number of bytes to read
	 * @param timeout total wait time in milliseconds
	 * @return number of bytes read, 0 on timeout or when the peer has closed the connection
	 */
	public int pollReceive(byte[] rcvBuffer, int fillLen, int timeout)
	{
		int receivedBytes = 0;
		int readLen = 0;
		// Worked example: a 1050 ms timeout gives 10 polls of 100 ms; a timeout under 100 ms gives
		// no polls and returns 0.
		int nPolls = timeout / WAIT_ON_SOCKET_RECEIVE_IN_MS;
		int nWaits = 0;
		try
		{
			_sockClient.setSoTimeout(WAIT_ON_SOCKET_RECEIVE_IN_MS);
		}
		catch (SocketException e)
		{
			BaxiDebug.Print("setSoTimeout error:" + e.toString());
		}
		
		// The loop stops at the first read that returns data, so the result may hold fewer than
		// fillLen bytes.
		while ((receivedBytes == 0) && (nWaits < nPolls))
		{
			try 
			{
				readLen = socketReader.read(rcvBuffer, receivedBytes, fillLen);
				if (readLen < 0)
					break; // The peer closed the connection
				receivedBytes += readLen;
			} 
			catch (IOException ex) 
			{
				
				BaxiDebug.Print("socketReader IOException: " + ex.toString());
			}
			nWaits++;	
		}
		return receivedBytes;
	}
	
	public int send(byte [] data, int length)
	{
		int sentBytes = 0;
		try 
		{
			if (_sockClient.isConnected())
			{
				socketWriter.write(data);
				// The whole array is written and its length returned; the length argument is not
				// used.
				sentBytes = data.length;
			}
		}
		catch (IOException e) 
		{
			BaxiDebug.Print("Send IOException:" + e.toString());
		}
		catch (RuntimeException e) 
		{
			BaxiDebug.Print("Send Exception:" + e.toString());
		}
		return sentBytes;
	}
}
