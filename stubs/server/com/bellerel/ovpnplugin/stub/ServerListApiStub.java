/*
 * Stand-in for the public VPN server-list API, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that serves the CSV file it is given at /api/iphone/, or answers 404 when that file
 * can't be read. The app is pointed at it with -Dvpn.servers.api=<url()>.
 */
package com.bellerel.ovpnplugin.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServerListApiStub {
    public static final String PATH = "/api/iphone/";

    private final HttpServer mServer;

    public ServerListApiStub(final File csv) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(PATH, exchange -> {
            byte[] body;
            try {
                body = Files.readAllBytes(csv.toPath());
            } catch (IOException e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/csv");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }
}
