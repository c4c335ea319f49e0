/*
 * The data server's replacement (stubs/): the app's own server is not available here. It serves
 * the files in one folder (stubs/server by default): /data.json, the data set that DataLoader
 * downloads, and the images that the app's URLs ask for, /img/manufacturers/<density>/<icon> from
 * manufacturers/, /img/splash/<density>/<image> from splash/ (the same file for every density) and
 * /img/operators/<logo> from operators/. Image hosts reach it as the JVM's proxy: http ones on PORT
 * (http.proxyHost / http.proxyPort), https ones on the next port up, HTTPS_PORT (https.proxyHost /
 * https.proxyPort), where it answers CONNECT host:443 and takes the TLS side itself with the
 * self-signed certificate in stubs/server/proxy.p12, made for the image hosts that the app names
 * (the tests trust it through javax.net.ssl.trustStore). Anything else is answered 404.
 * Run alone, from the project folder: java server.DataServer [port] [folder].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class DataServer {

    public static final int PORT = 8765;
    public static final int HTTPS_PORT = PORT + 1;

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final File folder;
    private final HttpServer server;
    private final ServerSocket proxy;
    private final SSLSocketFactory tls;

    public DataServer(int port, final File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = file(exchange.getRequestURI().getPath());
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", type(file));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();

        try (InputStream in = new FileInputStream("stubs/server/proxy.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        proxy = new ServerSocket(port + 1, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!proxy.isClosed()) {
                    try {
                        final Socket client = proxy.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(client);
                            }
                        }).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * The served file for a request path, or null where the answer is 404.
     */
    private File file(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = null;
        if (path.equals("/data.json")) {
            file = new File(folder, "data.json");
        } else if (path.startsWith("/img/manufacturers/")) {
            file = new File(folder, "manufacturers/" + name);
        } else if (path.startsWith("/img/splash/")) {
            file = new File(folder, "splash/" + name);
        } else if (path.startsWith("/img/operators/")) {
            file = new File(folder, "operators/" + name);
        }
        return file == null || name.isEmpty() || !file.isFile() ? null : file;
    }

    private static String type(File file) {
        return file.getName().endsWith(".json") ? "application/json" : "image/png";
    }

    /**
     * One https connection through the proxy: CONNECT is answered 200, then this end takes the
     * TLS side and answers one GET on it, closing the connection after.
     */
    private void tunnel(Socket client) {
        try (Socket socket = client) {
            readHead(socket.getInputStream());
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, null, socket.getPort(), true)) {
                secure.setUseClientMode(false);
                String[] request = readHead(secure.getInputStream()).split(" ");
                File file = request.length > 1 ? file(request[1]) : null;
                byte[] body = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
                String head = (file == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK\r\nContent-Type: " + type(file))
                        + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
                OutputStream out = secure.getOutputStream();
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("DataServer: https connection failed: " + e);
        }
    }

    /**
     * Reads a request's head up to its blank line and returns its first line.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
            head.append((char) c);
        }
        int end = head.indexOf("\r\n");
        return end < 0 ? head.toString() : head.substring(0, end);
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server");
        new DataServer(port, folder);
        System.out.println("Data server on port " + port + ", https proxy on port " + (port + 1) + ", serving " + folder.getAbsolutePath());
    }
}
