/*
 * Finds AirTouch devices on the local network over UDP: it sends a fixed probe to each address in
 * the given list on port 49004 and collects replies that arrive on the same port. Two threads
 * share the isSearching flag: CheckAndSendThread resends probes and decides when to stop, and
 * WaitDataThread receives replies and adds them to deviceList under lockObj. The search ends when
 * either thread clears the flag or the receive socket is closed. Callers poll inSearching and
 * getCurrentCount and read entries by index.
 */
package au.com.norraren.airtouch4.communication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

public class LocalDevices {
    private static final int sRecvPort = 49004;
    private static final String sMatchData = "HF-A11ASSISTHREAD";

    /**
     * Base time in ms: with a result, sending stops after 3 s; without one, it stops after about 6
     * to 8 s; receiving always stops after 9 s.
     */
    private static final long sMaxCheckTime = 3000;

    private final Object lockObj = new Object();
    private ArrayList<String> ipList;
    private int dataSent = 0;
    private long startTime = 0;
    private boolean isSearching = false;
    private DatagramSocket recvSocket = null;

    /**
     * Reads and additions hold lockObj; each entry's ip is unique.
     */
    private ArrayList<DeviceInfo> deviceList = new ArrayList<LocalDevices.DeviceInfo>();

    /**
     * Ignored while a search is running. An empty or null list ends the search at once, before any
     * thread starts.
     */
    public void startSearching(ArrayList<String> subNetIPList)
    {
        if (isSearching)
            return;

        ipList = subNetIPList;
        clearAllList();
        startTime = (new Date()).getTime();
        isSearching = true;
        dataSent = 0;

        if (ipList == null || ipList.size() < 1)
        {
            isSearching = false;
            return;
        }

        Thread waitThread = new Thread(new WaitDataThread());
        waitThread.start();

        Thread checkThread = new Thread(new CheckAndSendThread());
        checkThread.start();
    }

    public void stopSearching()
    {
        if (isSearching)
            endSearching();
    }

    public boolean inSearching()
    {
        return isSearching;
    }

    public int getCurrentCount()
    {
        synchronized (lockObj)
        {
            return deviceList.size();
        }
    }

    /**
     * getIp, getID and getVersion return an empty string for an index out of range.
     */
    public String getIp(int index)
    {
        DeviceInfo devInfo = getItem(index);
        if (null != devInfo)
            return devInfo.ip;

        return "";
    }

    public String getID(int index)
    {
        DeviceInfo devInfo = getItem(index);
        if (null != devInfo)
            return devInfo.id;

        return "";
    }

    public String getVersion(int index)
    {
        DeviceInfo devInfo = getItem(index);
        if (null != devInfo)
            return devInfo.ver;

        return "";
    }

    private  DeviceInfo getItem(int index)
    {
        synchronized (lockObj)
        {
            if (index < deviceList.size() && index >= 0)
                return deviceList.get(index);
        }

        return null;
    }

    /**
     * Replaces the list with a new empty one rather than emptying the old one.
     */
    public void clearAllList()
    {
        deviceList = new ArrayList<LocalDevices.DeviceInfo>();
    }

    /**
     * Closing the receive socket makes a blocked receive in doWaitData throw, which ends that
     * thread and clears isSearching.
     */
    private void endSearching()
    {
        if (recvSocket != null)
            recvSocket.close();

        recvSocket = null;
    }

    private void checkAndSend()
    {
        while (isSearching)
        {
            if (isSearching)
            {
                long curTime = (new Date()).getTime();
                // After 3 s, any device found ends the search. With none found, the round counter
                // goes back to 0 once it passes 20, which starts a new pair of probes.
                if (curTime - startTime > sMaxCheckTime)
                {
                    if (deviceList.size() > 0)
                    {
                        isSearching = false;
                        break;
                    }
                    else
                    {
                        if (dataSent > 20)
                        {
                            dataSent = 0;
                        }
                    }
                }

                curTime = (new Date()).getTime();
                // Traced at 200 ms a round with no reply: probes go out at about 0 s and 2 s, and
                // again at about 4.4 s and 6.4 s after the reset. When the counter reaches 20 at
                // about 8.4 s, it is past 19 with more than 6 s gone, so the search stops.
                if (curTime - startTime > 2 * sMaxCheckTime
                        && dataSent > 19
                        && deviceList.size() < 1)
                {
                    isSearching = false;
                    break;
                }

                // Broadcast the probe on the first of every ten rounds, for the first twenty rounds
                if (dataSent < 20 && dataSent % 10 == 0)
                {
                    if (ipList != null)
                    {
                        int sentCount = 0;
                        for (int i = 0; i < ipList.size(); ++i)
                        {
                            DatagramSocket sendSocket = null;
                            try
                            {
                                InetAddress sendAddr = InetAddress.getByName(ipList.get(i));
                                sendSocket = new DatagramSocket();
                                // A new socket per address means one address that fails to resolve
                                // or send does not stop the others.
                                DatagramPacket dp = new DatagramPacket(sMatchData.getBytes(), sMatchData.getBytes().length, sendAddr, sRecvPort);
                                sendSocket.send(dp);
                                sendSocket.close();
                                sentCount++;
                                System.out.print(" @@ send to : " + ipList.get(i));
                            }
                            catch (Exception e)
                            {
                                if (sendSocket != null)
                                    sendSocket.close();
                            }
                        }
                        System.out.print("\r\n ** [" + (new Date()).toString() + "] " + sentCount + " Sent!!! \r\n");
                    }
                }

                dataSent++;
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e){}
            }
        }
        endSearching();
        System.out.println("  *****  [" + (new Date()).toString() + "] Local searching ENDED!!! ***** =" + isSearching);
    }

    /**
     * Must be called with lockObj held.
     */
    private boolean ipNotInList(String ip)
    {
        for (int i = 0; i < deviceList.size(); ++i)
        {
            if (deviceList.get(i).ip.equals(ip))
                return false;
        }
        return true;
    }

    private void doWaitData()
    {
        DatagramPacket receivePacket;
        try
        {
            byte[] recvDataBuf = new byte[1024];
            recvSocket = new DatagramSocket(sRecvPort);
            // The 100 ms timeout lets the loop check isSearching and the 9 s limit even when
            // nothing arrives.
            recvSocket.setSoTimeout(100);
            receivePacket = new DatagramPacket(recvDataBuf, recvDataBuf.length);

            while (isSearching)
            {
                boolean timeout = false;
                try
                {
                    recvSocket.receive(receivePacket);
                }
                catch (SocketTimeoutException e)
                {
                    timeout = true;
                }

                // Reply format: ip,?,version,id
                if (!timeout && receivePacket.getLength() > 0)
                {
                    String ipData = new String (recvDataBuf, 0, receivePacket.getLength());
                    System.out.println("\r\n ** ## ** Receive: " + ipData);
                    String[] recvInfos = ipData.split(",");
                    // Anything that does not split into exactly four fields is ignored, including
                    // the probe text itself, which has no commas. A second reply from a known IP
                    // is dropped.
                    if (recvInfos.length == 4)
                    {
                        synchronized (lockObj)
                        {
                            if (ipNotInList(recvInfos[0]))
                            {
                                DeviceInfo info = new DeviceInfo();
                                info.ip = recvInfos[0];
                                info.id = recvInfos[3];
                                info.ver = recvInfos[2];
                                deviceList.add(info);
                            }
                        }
                    }
                }
                long curTime = (new Date()).getTime();
                // Receiving stops 9 s after startSearching whatever the sending thread is doing.
                if (curTime - startTime > 3 * sMaxCheckTime)
                    break;
            }

            if (recvSocket != null)
                recvSocket.close();
        }
        catch (Exception e)
        {
            try
            {
                recvSocket.close();
            }
            catch (Exception e2) {}
        }
        recvSocket = null;
        // Clearing the flag here also stops checkAndSend, which then calls endSearching.
        isSearching = false;
    }

    private class DeviceInfo
    {
        String id;
        String ip;
        String ver;
    }

    private class CheckAndSendThread implements Runnable
    {
        public void run()
        {
            checkAndSend();
        }
    }

    private class WaitDataThread implements Runnable
    {
        public void run()
        {
            doWaitData();
        }
    }


}
