/*
 * Sends one command to a remote server over TLS with a client certificate and waits for the reply.
 * sendCommand resets the shared result and socket, then starts a receive thread and a send thread.
 * The send thread opens the socket and writes the command. The receive thread polls until the
 * socket is connected, feeds incoming bytes to DataFormatter.onRecv, and sets result. sendCommand
 * polls result every 100 ms until it becomes non-zero or the timeout passes, and changePassword
 * reads result right after that.
 */
package au.com.norraren.airtouch4.communication;

import android.content.res.Resources;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

public class InternetCommand
{
    private final static String sDevSvrDomain = "devsvr.example";

    private final static int sDevSvrPort = 9004;

    private final static String CLIENT_KEY_STORE_PASSWORD = "testtest";
    private final static String CLIENT_TRUST_KEY_STORE_PASSWORD = "testtest";

    /**
     * Volatile because the caller and both worker threads read and write it. It stays 0 if neither
     * thread has finished when sendCommand's timeout passes.
     */
    private volatile int result;   // 0-Ready, 1-Success, -1-Failed
    /**
     * Written by the send thread in connect and polled by the receive thread until it is non-null
     * and connected.
     */
    private volatile SSLSocket socket;

    private String devId;
    private DataFormatter dataFormatter;

    public InternetCommand(String devId, DataFormatter dataFormatter)
    {
        this.devId = devId;
        this.dataFormatter = dataFormatter;
    }

    private class RecvThread extends Thread
    {
        int timeout;

        RecvThread(int timeout)
        {
            this.timeout = timeout;
        }

        public void run()
        {
            try
            {
                while (socket == null || !socket.isConnected())
                {
                    // The send thread could not connect
                    if (result != 0)
                        return;
                    Thread.sleep(100);
                }

                final long startTime = new Date().getTime();

                // A one-second read timeout lets the loop re-check the elapsed time even when the
                // server sends nothing.
                socket.setSoTimeout(1000); // 1000 ms

                DataInputStream in = new DataInputStream(socket.getInputStream());

                byte b[] = new byte[1024];
                int length = 0;

                int recvTimeout = timeout;

                // The receive window is never less than 10 seconds. For example, the 0 timeout
                // used by the token methods still reads for up to 10000 ms.
                if(timeout < 10000) recvTimeout = 10000;

                long cur;

                do
                {
                    try
                    {
                        length = in.read(b);

                    }
                    catch(SocketTimeoutException e)
                    {
                        // nothing received within the socket timeout
                        length = 0;
                    }

                    // A read of -1 means the server closed the stream; result is then set to -1
                    // below unless it was already set.
                    if(-1 == length)
                    {
                        break;
                    }

                    cur = new Date().getTime();

                    if(length != 0)
                    {
                        final int recvResult = dataFormatter.onRecv(b, length);

                        // A return of 500 or more ends the exchange. For example, 510 sets result
                        // to 1, while 503 breaks with result still 0, which then becomes -1 after
                        // the socket closes.
                        if(recvResult >= 500)
                        {
                            if(recvResult % 10 == 0)
                            {
                                result = 1;
                            }

                            break;
                        }
                    }
                }
                while(cur - startTime < recvTimeout);

                socket.close();

                if(result == 0)
                    result = -1;
            }
            catch(Exception e)
            {
                // A read or socket error fails the command and drops the socket
                if(result == 0)
                    result = -1;
                try { socket.close(); } catch (Exception e2) { }
            }
        }
    }

    private class SendThread extends Thread
    {
        byte[] cmd;
        SendThread(byte[] cmd)
        {
            this.cmd = cmd;
        }

        public void run()
        {
            try
            {
                // Any failure while connecting or writing sets result to -1, which also ends the
                // receive thread's wait for a socket.
                connect();

                DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                System.out.println(" *** internet command ***" + " ");

                System.out.println(" len=" + cmd.length);

                out.write(cmd);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = -1;
            }
        }
    }

    private void sendCommand(byte[] cmd, int timeout)
    {// 1-Success, -1-Failed
        // result must be 0 before the threads start, since both threads and the loop below treat a
        // non-zero value as the end of the command.
        result = 0;
        // A socket of an earlier command is not this one's
        socket = null;

        RecvThread recvThread = new RecvThread(timeout);

        recvThread.start();

        Thread sendThread = new SendThread(cmd);

        sendThread.start();

        final long startTime = new Date().getTime();

        // Returns at the first check where result is set or the time is up. With a timeout of 0 it
        // returns after the first check, and the threads carry on alone. With 5000 and a reply of
        // 510 after 2 s, it returns after about 2.1 s with result 1.
        do
        {
            final long cur = new Date().getTime();

            if(cur - startTime < timeout)
            {
                if(result != 0)
                {
                    break;
                }
            }
            else
            {

                break;
            }

            try { Thread.sleep(100); } catch (Exception e) { }
        }
        while (true);
    }

    public boolean changePassword(final String psw, int timeout)
    {
        sendCommand(dataFormatter.getChangePasswordCmd(devId, psw), timeout);

        // False both on failure and when the timeout passed while result was still 0.
        return 1 == result;
    }

    public void addDeviceToken(final String devToken)
    {
        sendCommand(dataFormatter.getTokenCmd(devId, devToken, true), 0);
    }

    public void removeDeviceToken(final String devToken)
    {
        sendCommand(dataFormatter.getTokenCmd(devId, devToken, false), 0);
    }

    /**
     * Loads the client key store and trust store from the current activity's raw resources, builds
     * a TLS context from them, and opens the socket. It then limits the socket to the protocols
     * chosen below.
     */
    private void connect() throws Exception
    {
        SSLContext sc = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        KeyStore ts = KeyStore.getInstance("BKS");

        Resources res = ActivityManageTool.instance().getCurActivity().getResources();
        ks.load(res.openRawResource(R.raw.normal_p12), CLIENT_KEY_STORE_PASSWORD.toCharArray());
        ts.load(res.openRawResource(R.raw.normal_bks), CLIENT_TRUST_KEY_STORE_PASSWORD.toCharArray());

        kmf.init(ks, CLIENT_KEY_STORE_PASSWORD.toCharArray());
        tmf.init(ts);

        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        socket = (SSLSocket) sc.getSocketFactory().createSocket(sDevSvrDomain, sDevSvrPort);
        socket.setEnabledProtocols(getEnabledProtocols(socket));
    }

    /**
     * Keeps, in the listed order, those of the three named versions that the socket supports; if
     * none are supported, the array is empty.
     */
    private static String[] getEnabledProtocols(SSLSocket socket)
    {
        List<String> supported = Arrays.asList(socket.getSupportedProtocols());
        List<String> enabled = new ArrayList<String>();
        for (String protocol : new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"})
        {
            if (supported.contains(protocol))
                enabled.add(protocol);
        }
        return enabled.toArray(new String[enabled.size()]);
    }
}
