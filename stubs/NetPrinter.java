/*
 * Stand-in for a network receipt printer (a device, which can't be had here). It is no printer:
 * it only lets WiFiPort connect, send and read replies, for the tests and the README's example.
 *
 * A TCP server on the loopback address. It prints what it receives as hex and answers each status
 * request DLE EOT n (bytes 10 04 n) with one status byte for that n: 12 unless set.
 *
 *   java stubs/NetPrinter.java [port] [n=hex ...]     port 9100 when none is given
 *   java stubs/NetPrinter.java 9100 4=52              paper out
 *   java stubs/NetPrinter.java 9100 3=16              cover open
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetPrinter implements Closeable {

    private final ServerSocket server;
    private final Map<Integer, Integer> statusBytes = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Listens on the loopback address; port 0 takes a free one. */
    public NetPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Thread serve = new Thread(() -> serve(client));
                    serve.setDaemon(true);
                    serve.start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The status byte that answers DLE EOT n. */
    public void setStatus(int n, int value) {
        statusBytes.put(n, value);
    }

    /** Everything received so far, from every connection. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            // How much of DLE EOT has been seen: 0 none, 1 DLE, 2 DLE EOT (the next byte is n).
            int seen = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                synchronized (this) {
                    received.write(buffer, 0, len);
                }
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    int b = buffer[i] & 0xFF;
                    hex.append(String.format("%02X", b));
                    if (seen == 2) {
                        reply.write(statusBytes.getOrDefault(b, 0x12));
                        seen = 0;
                    } else if (seen == 1 && b == 0x04) {
                        seen = 2;
                    } else {
                        seen = b == 0x10 ? 1 : 0;
                    }
                }
                System.out.println("received: " + hex);
                // All answers to one chunk go out together, as one reply.
                if (reply.size() > 0) {
                    socket.getOutputStream().write(reply.toByteArray());
                    socket.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9100;
        for (String arg : args) {
            if (!arg.contains("=")) {
                port = Integer.parseInt(arg);
            }
        }
        NetPrinter printer = new NetPrinter(port);
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                printer.setStatus(Integer.parseInt(arg.substring(0, eq)), Integer.parseInt(arg.substring(eq + 1), 16));
            }
        }
        System.out.println("printer listening on " + printer.server.getInetAddress().getHostAddress() + ":"
                + printer.getPort());
        // The server's threads are daemons: wait here until the program is stopped.
        Thread.currentThread().join();
    }
}
