/*
 * Stand-in for the update server https://online.intrada.example, which cannot be had here. It
 * serves the files of one folder over HTTPS: GET only, 200 with Content-Length, 404 otherwise, no
 * redirects. The app's URLs stay as they are; the JVM's https.proxyHost and https.proxyPort point
 * them at this server, which answers CONNECT online.intrada.example:443 and then speaks TLS itself
 * with the self-signed certificate in stubs/update-server.p12. The JVM trusts that certificate
 * through javax.net.ssl.trustStore=stubs/update-server-trust.p12 (password "intrada"). It binds
 * loopback only.
 *
 * Start: java -cp target/classes example.intrada.online.UpdateServer FOLDER PORT
 */
package example.intrada.online;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer implements Closeable {
    private static final String HOST = "online.intrada.example";
    private static final char[] PASSWORD = "intrada".toCharArray();

    private final Path folder;
    private final ServerSocket listener;
    private final SSLSocketFactory tls;

    /** Serves folder on 127.0.0.1:port, or on a free port when port is 0. */
    public UpdateServer(Path folder, int port) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = UpdateServer.class.getResourceAsStream("/update-server.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "update-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread connection = new Thread(() -> serve(socket), "update-server-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15000);
            OutputStream proxy = socket.getOutputStream();
            if (!requestLine(socket.getInputStream()).equals("CONNECT " + HOST + ":443 HTTP/1.1")) {
                proxy.write(ascii("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            proxy.write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
            proxy.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, HOST, 443, true)) {
                secure.setUseClientMode(false);
                String[] request = requestLine(secure.getInputStream()).split(" ");
                OutputStream output = secure.getOutputStream();
                Path file = null;
                if (request.length == 3 && request[0].equals("GET") && request[1].startsWith("/")) {
                    file = folder.resolve(request[1].substring(1).replaceFirst("\\?.*", "")).normalize();
                }
                if (file != null && file.startsWith(folder) && Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    output.write(ascii("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n"));
                    output.write(body);
                } else {
                    output.write(ascii("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                }
                output.flush();
            }
        } catch (IOException dropped) {
            // The client went away; the next connection is served as usual.
        }
    }

    /** Reads a request's head byte by byte, so that nothing after it is taken, and gives its first line. */
    private static String requestLine(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int value;
        int last = 0;
        // last holds the four bytes read most recently; the head ends with CR LF CR LF.
        while (last != 0x0d0a0d0a && head.size() < 16384 && (value = input.read()) != -1) {
            head.write(value);
            last = last << 8 | value;
        }
        return head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + server.folder + " at 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
