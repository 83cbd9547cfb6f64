/*
 * Background thread that, every half second while no PCL link is up and the device reports a
 * network, sends a UDP connect request to one terminal on port 65004. Each round first checks
 * whether the target answers within 500 ms. If it does not, the target moves to a known IP
 * terminal with the same MAC. If it answers for too many rounds without a link forming, the target
 * becomes the Wi-Fi subnet broadcast address. The request is built by a native encoder from the
 * device's site-local IPv4 address, the terminal name, its MAC and the SSL flag. Callers start the
 * thread, report link state through setPclIsConnected, and stop it with cancel.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

//thread that periodically sends a connect request to a terminal
class SendConnectIpTerminals extends Thread
{
    static final String TAG = "PCLSERVICELIB_2.21.01";
    private static final int DISCOVER_SEND_PORT = 65004;
    /**
     * Compared with a post-increment, so values 0 to 5 pass and broadcast starts on the seventh
     * consecutive reachable round, when the counter reads 6.
     */
    static final int TRIES_ON_REACHABLE_BEFORE_BROADCAST=5;

    String name;
    String macAddress;
    InetAddress connectRequestAddress;
    boolean isSSL=false;
    // Volatile: set by other threads (cancel, the link's state) and read by this loop.
    private volatile boolean exitTask=false;
    private volatile boolean pclIsConnected=false;
    private PclUtilities pclUtilities;
    Context context;

    /**
     * Fills buf and writes the encoded length into encodedBufLength[0]; run treats a false return
     * as an encoding failure.
     */
    private native boolean encodeConnectRequestC(int ip_address, byte []name, int len_name, byte[]mac, int len_mac, int isSSL, byte [] buf, int [] encodedBufLength);

    public SendConnectIpTerminals(Context context, PclUtilities pclUtilities, String name, String ip_address, String mac_address, boolean isSSL)
    {
        this.context=context;
        this.pclUtilities=pclUtilities;
        this.name=name;
        // An ip_address that is null or fails to resolve falls back to the subnet broadcast
        // address.
        this.connectRequestAddress = getInetAddress(context, ip_address);
        this.macAddress=mac_address;
        this.isSSL=isSSL;
    }

    public void cancel()
    {
        exitTask=true;
        // The interrupt cuts short the 500 ms sleep so the loop sees exitTask without waiting out
        // the pause.
        this.interrupt();
    }

    public void setPclIsConnected(boolean connected)
    {
        // While true, run sends nothing and keeps reachableTries at zero, so the broadcast count
        // restarts after a disconnect.
        this.pclIsConnected=connected;
    }

    public void run()
    {
        DatagramSocket dgs=null;
        int reachableTries=0;
        while(!exitTask)
        {

            try
            {
                if(pclIsConnected==false && NetworkUtils.isConnected(context))
                {
                    // A fresh socket each round; the finally block closes it whether the send
                    // succeeds or throws.
                    dgs = new DatagramSocket();
                    long reachStart=System.currentTimeMillis();
                    boolean reachable = connectRequestAddress.isReachable(500);
                    if (!reachable)
                    {
                        PclLog.i(TAG, connectRequestAddress.getHostAddress() + " unreachable");

                        // look for a known terminal with the same mac address, it may have a new IP
                        for (PclUtilities.IpTerminal terminal : pclUtilities.getIPTerminals())
                            if (macAddress.equals(terminal.getMac())) {
                                PclLog.d(TAG, "same mac address found: " + terminal);
                                try {
                                    // The break follows only a successful lookup, so an
                                    // unresolvable entry lets the search try the next terminal
                                    // with the same MAC.
                                    connectRequestAddress = InetAddress.getByName(terminal.getIp());
                                    terminal.activate();
                                    break;
                                } catch (UnknownHostException e) {
                                    PclLog.w(TAG, e);
                                }
                            }
                        // Resetting here means broadcast is reached only through an unbroken run
                        // of reachable rounds.
                        reachableTries=0;
                    } else {
                        //after several tries on a reachable address, go to broadcast
                        if(reachableTries++>TRIES_ON_REACHABLE_BEFORE_BROADCAST)
                        {
                            PclLog.i(TAG, "reachable address does not connect. Trying broadcast");
                            // The broadcast address stays the target for later rounds until an
                            // unreachable round swaps in a terminal matched by MAC.
                            connectRequestAddress = getInetAddress(context, null);
                            dgs.setBroadcast(true);
                            reachableTries=0;
                        }
                    }
                    Log.w(TAG, "isreachable " + (System.currentTimeMillis()-reachStart));

                    int []encodedBufLength=new int[1];
                    byte[]buf=new byte[200];
                    // Returns 0 when no site-local IPv4 address is found; the int cast keeps the
                    // low 32 bits, which hold all four octets.
                    long localAddress = getIPAddress();
                    final byte[]macAddressB=macStringToByteArray(this.macAddress);
                    final byte[]nameB=name.getBytes(StandardCharsets.UTF_8);
                    boolean success = encodeConnectRequestC((int) localAddress,nameB, nameB.length,macAddressB, macAddressB.length , isSSL?1:0, buf, encodedBufLength);

                    PclLog.d(TAG, "encodeConnectRequest:name=%s mac=%s to %s", name, macAddress, connectRequestAddress.getHostAddress());
                    if(success==false)
                    {
                        // Caught by the generic handler below, which logs it; the round then ends
                        // with the usual sleep and the loop retries.
                        throw new Exception("Unable to encode TLV_Tree");
                    }

                    DatagramPacket dp = new DatagramPacket(buf, encodedBufLength[0], connectRequestAddress, DISCOVER_SEND_PORT);
                    dgs.send(dp);
                }
                else
                {
                    reachableTries=0;
                }
            } catch (InterruptedException ie)
            {
                this.interrupt();
                Log.e(TAG, Log.getStackTraceString(ie));
            } catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally
            {
                if (dgs != null) {
                    dgs.close();
                    dgs=null;
                }
                try
                {
                    // Paces the rounds at about 500 ms on top of the up to 500 ms spent in
                    // isReachable.
                    Thread.sleep(500);
                } catch (InterruptedException ie)
                {
                    this.interrupt();
                    Log.w(TAG, Log.getStackTraceString(ie));
                }
            }
        }
    }

    /**
     * Parses colon-separated hex pairs, so "00:1a:2b:3c:4d:5e" gives six bytes. Fewer than six
     * parts leave trailing zero bytes. More than six, or a non-hex part, throws, which run catches
     * and logs.
     */
    private static byte[] macStringToByteArray(String s)
    {
        s=s.toLowerCase();
        String[] parts= s.split(":");
        byte []res=new byte[6];
        for(int i=0;i<parts.length;++i)
        {
            res[i]=(byte) Integer.parseInt(parts[i], 16);
        }
        return res;
    }

    /**
     * Walks interfaces in enumeration order and returns the first site-local address without a
     * colon, that is an IPv4 one, encoded by ipToLong.
     */
    public long getIPAddress()
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (addr.isSiteLocalAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        int delim = sAddr.indexOf(':');
                        if (delim < 0)
                        {
                            return ipToLong(sAddr);
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            Log.d(getClass().getName(), "Error:" + ex);
        }
        return 0;
    }

    public long ipToLong(String ipAddress)
    {
        long result = 0;
        // iterate over each octet, first octet is the least significant
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 0; i < ipAddressInArray.length; i++)
        {
            int ip = Integer.parseInt(ipAddressInArray[i]);
            result += ip * Math.pow(256, i);
        }
        return result;
    }

    private InetAddress getInetAddress(Context context, String ip_address)
    {
        if(ip_address!=null)
        {
            try
            {
                return InetAddress.getByName(ip_address);
            }catch(UnknownHostException uhe)
            {
                PclLog.w(TAG, uhe);
            }
        }

        // fall back to the broadcast address of the wifi subnet
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = manager.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
        {
            // Low byte first, so quads[0] is the first octet, matching that byte order.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            Log.i(getClass().getName(), "Error" + e);
        }
        return null;
    }
}
