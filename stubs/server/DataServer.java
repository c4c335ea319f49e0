/*
 * The data server's replacement (stubs/): the app's own server is not available here. It serves
 * the files in one folder (stubs/server by default): /data.json, the data set that DataLoader
 * downloads, and the images that the app's http URLs ask for, /img/manufacturers/<density>/<icon>
 * from manufacturers/ and /img/splash/<density>/<image> from splash/, the same file for every
 * density. Image hosts reach it as an HTTP proxy (http.proxyHost / http.proxyPort); anything else
 * is answered 404. Run alone: java server.DataServer [port] [folder].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class DataServer {

    public static final int PORT = 8765;

    private final HttpServer server;

    public DataServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                File file = null;
                if (path.equals("/data.json")) {
                    file = new File(folder, "data.json");
                } else if (path.startsWith("/img/manufacturers/")) {
                    file = new File(folder, "manufacturers/" + name);
                } else if (path.startsWith("/img/splash/")) {
                    file = new File(folder, "splash/" + name);
                }
                if (file == null || name.isEmpty() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type",
                            name.endsWith(".json") ? "application/json" : "image/png");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server");
        new DataServer(port, folder);
        System.out.println("Data server on port " + port + ", serving " + folder.getAbsolutePath());
    }
}
