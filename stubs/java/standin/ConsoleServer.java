// Stand-in for the air-conditioning console (a device, not rebuilt here): answers the app's
// search probe on UDP 49004 and its frames on TCP 9004 from a ConsoleState. Plain Java on the JDK.
// Start: java -cp target/test-classes standin.ConsoleServer [--firmware 1.0.0.6|1.0.0.7] [--ip A]
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleServer implements Closeable {
    public static final int TCP_PORT = 9004;
    public static final int UDP_PORT = 49004;
    static final String PROBE = "HF-A11ASSISTHREAD";

    protected final ConsoleState state;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public ConsoleServer(ConsoleState state, InetAddress bind) throws IOException {
        this(state, bindServer(new ServerSocket(), bind));
    }

    protected ConsoleServer(ConsoleState state, ServerSocket server) {
        this.state = state;
        this.server = server;
        daemon(this::acceptLoop);
    }

    static ServerSocket bindServer(ServerSocket server, InetAddress bind) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, TCP_PORT));
        return server;
    }

    /** Stops listening and drops every connection, as a console that is switched off. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean[] loggedIn = {false};
            while (true) {
                int[] head = new int[2];
                byte[] data = readFrame(in, head);
                if (data == null) {
                    continue;
                }
                byte[] reply = answer(head[0], head[1], data, loggedIn);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(socket);
        }
    }

    /** The reply to one frame of a connection; the cloud stand-in answers its own frames first. */
    protected byte[] answer(int sync, int cmd, byte[] data, boolean[] loggedIn) {
        return state.handle(cmd, data);
    }

    /**
     * Reads one frame: 55, 55 or 56, address (2), sequence, command, length (2), data, CRC (2).
     * Sets head to {second sync byte, command}; returns its data, or null when the CRC is wrong.
     */
    static byte[] readFrame(DataInputStream in, int[] head) throws IOException {
        int b = in.readUnsignedByte();
        while (true) {
            while (b != 0x55) {
                b = in.readUnsignedByte();
            }
            b = in.readUnsignedByte();
            if (b == 0x55 || b == 0x56) {
                break;
            }
        }
        byte[] f = new byte[6];
        in.readFully(f);
        byte[] all = new byte[6 + ((f[4] & 0xFF) << 8 | (f[5] & 0xFF))];
        System.arraycopy(f, 0, all, 0, 6);
        in.readFully(all, 6, all.length - 6);
        int crc = in.readUnsignedShort();
        head[0] = b;
        head[1] = f[3] & 0xFF;
        byte[] data = new byte[all.length - 6];
        System.arraycopy(all, 6, data, 0, data.length);
        return crc == ConsoleState.crc16(all, 0, all.length) ? data : null;
    }

    /** Answers every search probe with "ip,mac,type,id", sent to the prober's port 49004. */
    public static void answerProbes(String ip) throws IOException {
        DatagramSocket socket = new DatagramSocket(UDP_PORT);
        byte[] buf = new byte[256];
        byte[] answer = (ip + ",02:00:00:00:00:01," + ConsoleState.TYPE + "," + ConsoleState.ID)
                .getBytes(StandardCharsets.US_ASCII);
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            if (PROBE.equals(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII))) {
                socket.send(new DatagramPacket(answer, answer.length, p.getAddress(), UDP_PORT));
                System.out.println("probe from " + p.getAddress().getHostAddress() + ", answered");
            }
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    public static void main(String[] args) throws Exception {
        boolean newPrograms = !option(args, "--firmware", "1.0.0.7").equals("1.0.0.6");
        String ip = option(args, "--ip", null);
        if (ip == null) {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        ip = a.getHostAddress();
                    }
                }
            }
        }
        new ConsoleServer(new ConsoleState(newPrograms), InetAddress.getByName("0.0.0.0"));
        System.out.println("console stand-in at " + ip + ", TCP " + TCP_PORT + ", UDP " + UDP_PORT
                + ", firmware " + (newPrograms ? "1.0.0.7" : "1.0.0.6"));
        answerProbes(ip);
    }
}
