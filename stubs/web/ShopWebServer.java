/*
 * Stand-in for the shop's web servers (www.shop.example, www.supermarket.example), which cannot be
 * reached here. It serves the files of one folder per site below a root folder (stubs/ itself
 * for the start): a path that ends in "/" serves that folder's index.html, a missing file is a 404.
 * The app's URLs stay as written: the JVM's http.proxyHost and http.proxyPort point them at this
 * server on 127.0.0.1, which receives them in absolute form and routes them by host and path.
 */
package web;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ShopWebServer {

    private final HttpServer server;

    /** Starts serving the site folders below root on a free port of 127.0.0.1. */
    public ShopWebServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
            File file = new File(new File(root, String.valueOf(uri.getHost())), path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Points the JVM's HTTP connections at this server. */
    public void proxyTheApp() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
