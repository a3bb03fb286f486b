/*
 * A stand-in for the maker's version server (www.audio-app.example), not the real one.
 * It answers every GET (Ringtone Creator asks for /version/latest) with the given
 * version string as plain text, so that "Check for update" of the desktop program
 * can run here. Map www.audio-app.example to 127.0.0.1 (/etc/hosts) and run:
 *
 *     java stubs/versionserver/VersionServer.java PORT VERSION
 *
 * e.g. PORT 80 and VERSION 9.9.9 (newer) or 1.0.1 (this version).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class VersionServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        final byte[] version = (args[1] + "\n").getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, version.length);
                OutputStream out = exchange.getResponseBody();
                out.write(version);
                out.close();
            }
        });
        server.start();
        System.out.println("version server stand-in on 127.0.0.1:" + port + " answering " + args[1]);
    }
}
