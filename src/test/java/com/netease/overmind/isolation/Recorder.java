package com.netease.overmind.isolation;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 that answers 200 and keeps, for each request, its target and the headers that tell the env.
 * Used as a proxy, it sees the absolute URI a client sends.
 */
public final class Recorder implements AutoCloseable {

    private final HttpServer server;
    /**
     * Copy-on-write, since requests are added on the server's thread and read on the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public Recorder() throws IOException {
        // Port 0 lets the OS pick a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing header is recorded as "null".
            requests.add(exchange.getRequestURI() + " host=" + exchange.getRequestHeaders().getFirst("Host")
                    + " isolation.env=" + exchange.getRequestHeaders().getFirst("isolation.env")
                    + " isolation-env=" + exchange.getRequestHeaders().getFirst("isolation-env"));
            // -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The live list, which keeps growing while the server runs.
     */
    public List<String> requests() {
        return requests;
    }

    /** Each request as its target and the env it carries, such as "/a dev1". */
    public List<String> envs() {
        List<String> envs = new ArrayList<>();
        for (String request : requests) {
            envs.add(request.replaceAll(" host=\\S+ isolation.env=(\\S+) .*", " $1"));
        }
        return envs;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
