// Stand-in for the VoIP operator's media relays (UDP RTP, dynamic-port UDP, TLS streams), echoing on loopback, for tests.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** Stand-in for the operator's media relays: UDP RTP, dynamic-port UDP and TLS streams, each echoing. */
public final class MediaStandIn {
    public static int udpPort, uspPort, tlsPort;
    /** The second "usp" socket, whose port every "usp" echo carries in its two trailing bytes. */
    public static int uspSecondPort;
    /** Told of each payload a relay receives from the app, with the relay's port. */
    public static volatile BiConsumer<Integer, byte[]> received = (port, data) -> { };

    /** Made by the build (keytool, generate-test-resources); also the clients' trust store. */
    static final File KEY_STORE = new File("target/standin.p12");
    static final String PASSWORD = "standin";

    public static void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(0, loopback);
        DatagramSocket usp = new DatagramSocket(0, loopback);
        DatagramSocket uspSecond = new DatagramSocket(0, loopback);
        udpPort = udp.getLocalPort();
        uspPort = usp.getLocalPort();
        uspSecondPort = uspSecond.getLocalPort();
        echoUdp(udp, null);
        byte[] port = {(byte) (uspSecondPort >> 8), (byte) uspSecondPort};
        echoUdp(usp, port);
        echoUdp(uspSecond, port);

        // The app's TLS streams trust the platform's default store: point it at our certificate
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
        tlsPort = server.getLocalPort();
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serveStream(client));
            }
        });
    }

    /** Sends every packet back to its source, with the trailing bytes when given. */
    static void echoUdp(DatagramSocket socket, byte[] trailer) {
        daemon(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                received.accept(socket.getLocalPort(), data);
                if (trailer != null) {
                    data = Arrays.copyOf(data, data.length + trailer.length);
                    System.arraycopy(trailer, 0, data, data.length - trailer.length, trailer.length);
                }
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        });
    }

    /** The 64-byte "call_id: ..." handshake, then the stream's audio echoed back while the call lasts. */
    static void serveStream(Socket client) throws Exception {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] handshake = new byte[64];
            in.readFully(handshake);
            String callId = new String(handshake, "US-ASCII").replace("\0", "").replace("call_id: ", "").trim();
            boolean live = SipStandIn.isLiveCall(callId);
            out.write((live ? "success" : "callnotfound").getBytes("US-ASCII"));
            out.flush();
            if (!live)
                return;
            // echoes until the app closes the stream or the call ends
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[4096];
            int count = 0;
            while (count >= 0 && SipStandIn.isLiveCall(callId)) {
                try {
                    count = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (count > 0) {
                    received.accept(tlsPort, Arrays.copyOf(buffer, count));
                    out.write(buffer, 0, count);
                    out.flush();
                }
            }
        }
    }

    interface Task {
        void run() throws Exception;
    }

    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // a closed socket ends its relay
            }
        }, "media-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
