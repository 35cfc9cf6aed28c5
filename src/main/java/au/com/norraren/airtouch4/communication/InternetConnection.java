/*
 * Keeps a TLS connection to a remote server that stands in for the device, logs in with the device
 * ID and password, and tracks the login in mConnectionState. beforeConnect sets the state to 1,
 * doConnect builds an SSL context from the client and trust key stores in raw resources and opens
 * the socket, and afterConnect sends the authentication command. doReceive reads each reply and
 * moves the state, while afterConnect polls it through waitingState with a 3 s limit per step.
 * Once the login is accepted, afterConnect sends a state query and waits for its reply. Later
 * server state messages go to the current activity when it is an AirTouchActivityBase.
 */
package au.com.norraren.airtouch4.communication;

import android.app.Activity;
import android.content.res.Resources;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.AirTouchActivityBase;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.AirTouchVersionTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class InternetConnection extends DeviceConnection {

    /**
     * Used for both key stores and for the client key manager in doConnect.
     */
    private static final String KEY_STORE_PASSWORD = "testtest";

    protected volatile SSLSocket mSocket;
    protected String mDevID;
    protected String mPassword;

    /**
     * 0 means idle or finished, 1 means waiting for the login reply, and 2 means logged in and
     * waiting for the first state reply; it is volatile so that waitingState's polling sees the
     * changes doReceive makes.
     */
    protected volatile int mConnectionState;

    public InternetConnection(String devID, String passwd, DataFormatter dataFormatter)
    {
        super(dataFormatter);

        mDevID = devID;
        mPassword = passwd;

        mConnectionState = 0;
    }

    @Override
    public boolean isLocalConnection() {
        return false;
    }

    @Override
    public String getLoginPassword() {
        return mPassword;
    }

    /**
     * A length of -1 sends the whole array; writes are serialised on the socket, and a failed
     * write is only printed, so the socket stays as it is.
     */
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

                    logData("Send Data", data, length);
                    os.write(data, 0, length);
                }
            }
            catch (Exception e) { System.out.println("  ***  EXCEPTION!!!!! " + e); }
        }
    }

    @Override
    protected void beforeConnect() {
        mSocket = null;
        mConnectionState = 1;
    }

    /**
     * Protected, so a subclass can point the connection at another client key pair, trust store or
     * server.
     */
    protected int getP12ResId()
    {
        return R.raw.normal_p12;
    }

    protected int getBKSResId()
    {
        return R.raw.normal_bks;
    }

    protected String getSvrDomain()
    {
        return "app4.airtouch.com.au";
    }

    protected int getSvrPort()
    {
        return 9004;
    }

    @Override
    protected void doConnect() throws Exception {
        // Both stores are loaded from resources of the current activity, so an activity must be
        // available while connecting; any failure here throws out of doConnect.
        SSLContext context = SSLContext.getInstance("TLS");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

        KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
        KeyStore trustKeyStore = KeyStore.getInstance("BKS");

        char[] password = KEY_STORE_PASSWORD.toCharArray();

        Resources resources = ActivityManageTool.instance().getCurActivity().getResources();
        InputStream pfx = resources.openRawResource(getP12ResId());
        clientKeyStore.load(pfx, password);

        pfx = resources.openRawResource(getBKSResId());
        trustKeyStore.load(pfx, password);

        kmf.init(clientKeyStore, password);
        tmf.init(trustKeyStore);

        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        AirTouchVersionTool.getVersionNumberById(mDevID);

        mSocket = (SSLSocket) context.getSocketFactory().createSocket(getSvrDomain(), getSvrPort());
        // Limits the socket to the TLS versions the platform also supports.
        mSocket.setEnabledProtocols(getConnectProtocols(mSocket));
    }

    /**
     * Keeps the fixed list in order, newest first, and drops any version the socket does not
     * support. For example, a socket supporting TLSv1, TLSv1.1 and TLSv1.2 gets {"TLSv1.2",
     * "TLSv1.1", "TLSv1"}.
     */
    private static String[] getConnectProtocols(SSLSocket socket)
    {
        List<String> supported = Arrays.asList(socket.getSupportedProtocols());
        List<String> protocols = new ArrayList<String>();
        for (String protocol : new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"})
        {
            if (supported.contains(protocol))
                protocols.add(protocol);
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    @Override
    protected boolean afterConnect() {
        if (mSocket == null || !mSocket.isConnected())
        {
            mConnectionState = 0;
            return false;
        }

        sendData(dataFormatter.getAuthenticationCmd(mDevID, mPassword));
        // Returns true as soon as doReceive moves the state off 1: to 2 when the login is
        // accepted, or to 0 when it is refused or the stream ends. It returns false if the state
        // is still 1 after 3 s.
        if (!waitingState(1, 3000))
        {
            errorString = ActivityManageTool.instance().getCurActivity().getString(R.string.login_conn_error);
            return false;
        }
        // A refused login has set the error and dropped the socket
        if (mConnectionState != 2)
            return false;
        sendData(dataFormatter.getQueryStateCmd());
        // The state leaves 2 when doReceive sees a type 1 reply and sets the state back to 0.
        if (!waitingState(2, 3000))
        {
            errorString = ActivityManageTool.instance().getCurActivity().getString(R.string.login_conn_error);
            return false;
        }
        return true;
    }

    /**
     * Polls every 100 ms and returns true once mConnectionState differs from state, or false once
     * the deadline passes. A timeOut of 3000 gives a deadline 3 s from now, about 30 polls; zero
     * or a negative value waits with no limit.
     */
    protected boolean waitingState(int state, long timeOut)
    {
        if (timeOut > 0)
            timeOut = timeOut + new Date().getTime();

        while (true)
        {
            if (state != mConnectionState)
                break;

            try
            {
                Thread.sleep(100);
                if (timeOut > 0 && new Date().getTime() > timeOut)
                    return false;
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
            // Cleared so that checkConnected and the send and receive paths treat the connection
            // as gone.
            mSocket = null;
        }
    }

    @Override
    protected boolean checkConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    @Override
    protected void doReceive(DataFormatter dataFormatter) throws Exception
    {
        if (mSocket == null || !mSocket.isConnected())
            return;

        // A 1 s read timeout keeps each doReceive call short; a timeout leaves recvLen at 0 and
        // nothing happens, while any other read failure is rethrown.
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
            if (! (e instanceof SocketTimeoutException))
                throw e;
        }

        // End of stream means the server closed the connection.
        if (-1 == recvLen)
        {
            mConnectionState = 0;
            disconnect();
        }
        else if (recvLen == 0)
        {

        }
        else
        {
            logData("Recv Data", dataBuf, recvLen);
            int recvDataType = dataFormatter.onRecv(dataBuf, recvLen);

            // Type 0 replies are ignored. In state 2, only a type 1 reply moves the state on,
            // which ends afterConnect's second wait.
            if (0 == recvDataType)
                return;
            else if (mConnectionState == 2)
            {
                if (1 == recvDataType)
                    mConnectionState = 0;
                return;
            }

            // Codes from 500 up: tens digit 1 marks the login reply, units digit its result
            int status = (recvDataType - 500) / 10;
            int detail = recvDataType % 10;

            if (mConnectionState == 1)
            {
                // For example, 510 gives status (10)/10 = 1 and detail 0, so the login is
                // accepted. 511 gives the authentication error, and 512 gives the connection error
                // and drops the socket. Codes below 500 are never treated as a login reply.
                if (recvDataType >= 500 && 1 == status)
                {
                        if (detail == 0)
                            mConnectionState = 2;
                        else
                        {
                            if (1 == detail)
                                errorString = ActivityManageTool.instance().getCurActivity().getString(R.string.login_auth_error);
                            else
                                errorString = ActivityManageTool.instance().getCurActivity().getString(R.string.login_conn_error);

                            mConnectionState = 0;
                            disconnect();
                        }
                }
            }
            else
            {
                // In state 0 after a completed login, a type 1 reply is passed to the current
                // activity as a server state message.
                Activity curAct = ActivityManageTool.instance().getCurActivity();

                if (curAct instanceof AirTouchActivityBase)
                {
                    if (1 == recvDataType)
                        ((AirTouchActivityBase) curAct).onServerStateMessage();
                }
            }
        }
    }
}
