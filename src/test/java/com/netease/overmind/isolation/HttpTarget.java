/*
 * Makes outgoing HTTP calls that the isolation tests inspect, either once with a named client or
 * from inside a small Jetty servlet. A proxy port of 0 means a direct call for every client. In
 * servlet mode, the process starts Jetty on a free loopback port and sends itself one GET with the
 * dev2 env header. The servlet calls out directly, then through tasks on three new pools, and the
 * filter calls once more after the servlet returns. okHttp is the shared direct call, and also the
 * one DubboTarget uses.
 */
package com.netease.overmind.isolation;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpRequest;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A service that makes one outgoing call with the client its first argument names, to the URL in its second, through
 * the HTTP proxy on 127.0.0.1 at the port in its third, if given.
 * With "servlet", it serves one request that has the header isolation.env: dev2 and calls the URL from the servlet,
 * from tasks handed to three pools, and after the servlet is done.
 */
public class HttpTarget {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("servlet")) {
            serve(args[1]);
        } else {
            // Without a third argument the port is 0, meaning no proxy.
            call(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        }
    }

    static void call(String client, String url, int proxyPort) throws Exception {
        // A null proxy leaves the Apache clients connecting directly.
        HttpHost proxy = proxyPort == 0 ? null : new HttpHost("127.0.0.1", proxyPort);
        switch (client) {
            case "okhttp":
                // NO_PROXY makes OkHttp connect directly even if a JVM-wide proxy is set.
                new OkHttpClient.Builder().proxy(proxyPort == 0 ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort))).build()
                        .newCall(new Request.Builder().url(url).build()).execute().close();
                break;
            case "apache":
                try (CloseableHttpClient apache = HttpClients.custom().setProxy(proxy).build()) {
                    apache.execute(new HttpGet(url)).close();
                }
                break;
            // Sends a BasicHttpRequest whose request line is the whole URL, with an explicit
            // target host. This is a second request kind the rewrite has to handle besides
            // HttpGet.
            case "apache-basic":
                try (CloseableHttpClient apache = HttpClients.custom().setProxy(proxy).build()) {
                    URL target = new URL(url);
                    // With no port in the URL, getPort() gives -1, which leaves HttpHost to use
                    // the scheme's default.
                    apache.execute(new HttpHost(target.getHost(), target.getPort()), new BasicHttpRequest("GET", url))
                            .close();
                }
                break;
            case "jetty":
                // Each call starts its own Jetty client and stops it afterwards.
                HttpClient jetty = new HttpClient();
                jetty.start();
                jetty.newRequest(url).send();
                jetty.stop();
                // Any other client name makes no call.
                break;
        }
    }

    static void serve(String url) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so the connector binds a free one, read later by getLocalPort().
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                okHttp(url + "servlet");
                // One count per pool task. doGet waits for all three, so they run while the
                // request is still in progress and before the filter's "after" call.
                CountDownLatch done = new CountDownLatch(3);
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>())
                        .execute(() -> okHttp(url + "tpe", done));
                new ScheduledThreadPoolExecutor(1).execute(() -> okHttp(url + "stpe", done));
                new ForkJoinPool().execute(() -> okHttp(url + "fjp", done));
                try {
                    done.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }), "/*");
        // Calls the chain first, so the "after" call happens only once the servlet has finished.
        Filter after = (request, response, chain) -> {
            chain.doFilter(request, response);
            okHttp(url + "after");
        };
        context.addFilter(new FilterHolder(after), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + connector.getLocalPort() + "/").openConnection();
        // This header carries the request's env, dev2, which the servlet and pool calls should
        // inherit.
        connection.setRequestProperty("isolation.env", "dev2");
        // getResponseCode sends the request and blocks until doGet and the filter have both
        // finished.
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("servlet answered " + connection.getResponseCode());
        }
        server.stop();
        // Exits so the non-daemon pool threads made in doGet do not keep the JVM running.
        System.exit(0);
    }

    /** Calls the URL with OkHttp and then counts down the latches. */
    static void okHttp(String url, CountDownLatch... latches) {
        try {
            // Always direct: a port of 0 means no proxy.
            call("okhttp", url, 0);
        } catch (Exception e) {
            // Wrapped unchecked because the pool tasks are Runnables, which cannot throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
        for (CountDownLatch latch : latches) {
            latch.countDown();
        }
    }
}
