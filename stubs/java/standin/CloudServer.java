// Stand-in for the cloud server (a server that commands other machines, not rebuilt here): TLS on
// port 9004 with the app's client certificate required; login, password change and push tokens,
// then the console's frames answered from a ConsoleState. Plain Java on the JDK.
// Start: java -cp target/test-classes standin.CloudServer [--password PASSWORD] [--firmware V]
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class CloudServer extends ConsoleServer {
    private static final char[] STORE_PASSWORD = "testtest".toCharArray();

    private volatile String password;
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    public CloudServer(ConsoleState state, InetAddress bind, String password)
            throws IOException, GeneralSecurityException {
        super(state, bindServer(tlsServerSocket(), bind));
        this.password = password;
    }

    /** The push tokens the app has registered, in order. */
    public List<String> getTokens() {
        return tokens;
    }

    public String getPassword() {
        return password;
    }

    private static ServerSocket tlsServerSocket() throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("stubs/server.p12"), STORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("stubs/server_trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setNeedClientAuth(true);
        return server;
    }

    private static KeyStore load(String path) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    /**
     * Server frames (second sync byte 0x56): 01 login, 04 new password, 02 add and 03 remove push
     * token, each answered [0] ok; a wrong password [1], a console that is not online here [2].
     */
    @Override
    protected byte[] answer(int sync, int cmd, byte[] data, boolean[] loggedIn) {
        if (sync == 0x56 && cmd >= 1 && cmd <= 4) {
            String id = ConsoleState.text(data, 0, 8);
            int result = 0;
            if (!ConsoleState.ID.equals(id)) {
                result = 2;
            } else if (cmd == 1) {
                result = password.equals(ConsoleState.text(data, 8, 8)) ? 0 : 1;
                loggedIn[0] = result == 0;
            } else if (cmd == 4) {
                password = ConsoleState.text(data, 8, 8);
            } else {
                String token = new String(data, 9, data.length - 9);
                if (cmd == 2) {
                    tokens.add(token);
                } else {
                    tokens.remove(token);
                }
                System.out.println(tokens.size() + " push token(s): " + tokens);
            }
            return state.frame(0x56, cmd, new byte[] {(byte) result});
        }
        return loggedIn[0] ? state.handle(cmd, data) : null;
    }

    public static void main(String[] args) throws Exception {
        boolean newPrograms = !option(args, "--firmware", "1.0.0.7").equals("1.0.0.6");
        String password = option(args, "--password", "1234");
        new CloudServer(new ConsoleState(newPrograms), InetAddress.getByName("127.0.0.1"), password);
        System.out.println("cloud stand-in at 127.0.0.1:" + TCP_PORT + ", device " + ConsoleState.ID
                + ", password " + password);
        Thread.currentThread().join();
    }
}
