/*
 * Connects over plain TCP to a device on the local network on port 9004, with no login. After the
 * socket connects, afterConnect sends a state query. It counts the connection as made once
 * doReceive clears mInConnection on the first type 1 reply, or fails after 3 s. lastSendTimeMillis
 * holds the time of the oldest send that has had no reply; doReceive clears it on any data and
 * drops the connection when 3 s pass with no reply.
 */
package au.com.norraren.airtouch4.communication;

import android.app.Activity;

import au.com.norraren.airtouch4.activity.AirTouchActivityBase;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class LocalConnection extends DeviceConnection {

    static final int sNetTimeout = 3000;
    private static final int sDevLocalPort = 9004;

    /**
     * True from beforeConnect until doReceive sees the first state reply or the connection drops.
     */
    private boolean mInConnection;

    protected volatile Socket mSocket;
    protected String mDevIP;
    /**
     * Zero means no send is waiting for a reply.
     */
    private long lastSendTimeMillis = 0;

    public LocalConnection(String devIP, DataFormatter dataFormatter)
    {
        super(dataFormatter);

        mDevIP = devIP;
        mInConnection = false;
    }

    @Override
    public boolean isLocalConnection() {
        return true;
    }

    @Override
    protected void sendDataProc(byte[] data, int length)
    {
        if (mSocket != null && mSocket.isConnected())
        {
            try {
                synchronized (mSocket)
                {
                    DataOutputStream os = new DataOutputStream(mSocket.getOutputStream());
                    if (-1 == length)
                        length = data.length;

                    // Set only when zero, so it keeps the oldest unanswered send rather than the
                    // latest.
                    if (0 == lastSendTimeMillis)
                        lastSendTimeMillis = System.currentTimeMillis();

                    logData("Send Data", data, length);
                    os.write(data, 0, length);
                }
            }
            catch (Exception e) {
                // A failed write closes and clears the socket, so checkConnected then reports
                // false.
                try {
                    mSocket.close();
                }
                catch (Exception e2) {}

                mSocket = null;
            }
        }
    }

    @Override
    protected void beforeConnect() {
        // A fresh unconnected socket is made here, so doConnect only has to connect it.
        mSocket = new Socket();
        mInConnection = true;
        System.out.println("     *****  beforeConnect :" + (mSocket == null ? "NULL" : mSocket.toString()));
    }

    @Override
    protected void doConnect() throws Exception {
        System.out.println("     *****  doConnect :" + (mSocket == null ? "NULL" : mSocket.toString()));
        InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(mDevIP), sDevLocalPort);
        // Resolves the IP or host name and connects with a 3 s timeout; a failure throws out of
        // doConnect.
        mSocket.connect(sockAddr, sNetTimeout);
    }

    @Override
    protected boolean afterConnect() {
        System.out.println("     *****  afterConnect :" + (mSocket == null ? "NULL" : mSocket.toString()));
        if (mSocket == null || !mSocket.isConnected())
        {
            mInConnection = false;
            return false;
        }

        System.out.println("     *****  send query command :" + (mSocket == null ? "NULL" : mSocket.toString()));
        sendData(dataFormatter.getQueryStateCmd());

        // Polls every 100 ms for up to 3 s until doReceive clears mInConnection.
        long endTimeMS = new Date().getTime() + sNetTimeout;
        while (mInConnection)
        {
            try {
                if (new Date().getTime() > endTimeMS)
                {
                    System.out.println("     *****  wait timeout :" + (mSocket == null ? "NULL" : mSocket.toString()));
                    return false;
                }

                Thread.sleep(100);
            }
            catch (Exception e) { }
        }

        return true;
    }

    @Override
    protected void doBreak() {
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (Exception e) {};
            System.out.println("     *****  doBreak :" + (mSocket == null ? "NULL" : mSocket.toString()));
            mSocket = null;
        }
    }

    @Override
    protected boolean checkConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    @Override
    protected void doReceive(DataFormatter dataFormatter) throws Exception {
        if (mSocket == null || !mSocket.isConnected())
            return;

        mSocket.setSoTimeout(1000);
        DataInputStream is = new DataInputStream(mSocket.getInputStream());
        byte[] dataBuf = new byte[1024];
        int recvLen = 0;

        try
        {
            recvLen = is.read(dataBuf);
        }
        catch (Exception e)
        {
            if (! (e instanceof SocketTimeoutException)) {
                e.printStackTrace();
                // Any read failure other than a timeout is handled like end of stream, which
                // disconnects.
                recvLen = -1;
            }
        }

        if (recvLen > 0)
        {
            lastSendTimeMillis = 0;
            logData("Recv Data", dataBuf, recvLen);
            int recvDataType = dataFormatter.onRecv(dataBuf, recvLen);
            if (1 == recvDataType)
            {
                // The first type 1 reply only ends afterConnect's wait; later ones go to the
                // current activity.
                if (mInConnection)
                    mInConnection = false;
                else
                {
                    Activity curActivity = ActivityManageTool.instance().getCurActivity();
                    if (curActivity instanceof AirTouchActivityBase)
                        ((AirTouchActivityBase)curActivity).onServerStateMessage();
                }
            }
        }
        else if (-1 == recvLen)
        {
            mInConnection = false;
            disconnect();
        }
        else
        {
            // No reply within 3 s of the first unanswered send
            if (lastSendTimeMillis > 0 && System.currentTimeMillis() - lastSendTimeMillis > sNetTimeout)
            {
                mInConnection = false;
                disconnect();
            }
        }
    }
}
