/*
 * Starts the external servers that the integration tests share: ZooKeeper, a Kafka broker on top
 * of it, and a Eureka server. Each is started lazily on its first getter call, on a port found
 * free on loopback. The child JVM runs with jars laid out under src/test/servers/target. The
 * getters are synchronized on the class and remember the port, so later calls reuse the running
 * server. All children are tracked in STARTED and killed by one shutdown hook.
 */
package com.netease.overmind.isolation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The real servers the jobs need, each started once in a child JVM on 127.0.0.1 and stopped when the tests end.
 */
public final class Servers {

    /**
     * Every child JVM this class started, killed forcibly when the test JVM exits.
     */
    private static final List<Process> STARTED = new ArrayList<>();
    private static final File DIR = new File("target/servers");
    /**
     * A port of 0 marks a server that is not started yet.
     */
    private static int zooKeeper;
    private static int kafka;
    private static int eureka;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> STARTED.forEach(Process::destroyForcibly)));
    }

    /**
     * Synchronized so two tests asking at once still start only one ZooKeeper.
     */
    public static synchronized int zooKeeper() throws Exception {
        if (zooKeeper == 0) {
            zooKeeper = freePort();
            // a short tick keeps the session timeout, and so the life of a dead client's nodes, short
            start(zooKeeper, "kafka", "org.apache.zookeeper.server.ZooKeeperServerMain", String.valueOf(zooKeeper),
                    new File(DIR, "zookeeper-" + zooKeeper).getAbsolutePath(), "200");
        }
        return zooKeeper;
    }

    public static synchronized String kafka() throws Exception {
        if (kafka == 0) {
            // Kafka needs ZooKeeper running first; its address goes into the broker settings.
            int zk = zooKeeper();
            kafka = freePort();
            File settings = new File(DIR, "kafka-" + kafka + ".properties");
            try (FileWriter writer = new FileWriter(settings)) {
                // A single broker, so the group-offsets topic needs a replication factor of 1. A
                // zero initial rebalance delay lets a consumer group start without waiting.
                writer.write("broker.id=0\nlisteners=PLAINTEXT://127.0.0.1:" + kafka + "\nzookeeper.connect=127.0.0.1:"
                        + zk + "\nlog.dirs=" + new File(DIR, "kafka-" + kafka).getAbsolutePath()
                        + "\noffsets.topic.replication.factor=1\nnum.partitions=1\ngroup.initial.rebalance.delay.ms=0\n");
            }
            start(kafka, "kafka", "kafka.Kafka", settings.getPath());
        }
        return "127.0.0.1:" + kafka;
    }

    public static synchronized int eureka() throws Exception {
        if (eureka == 0) {
            eureka = freePort();
            // The -D settings come before the main class, so they reach the Eureka server itself:
            // it points at its own URL and neither registers nor fetches from peers.
            start(eureka, "eureka", "-Deureka.serviceUrl.default=http://127.0.0.1:" + eureka + "/eureka/v2/",
                    "-Deureka.registration.enabled=false", "-Deureka.shouldFetchRegistry=false",
                    "-Deureka.numberRegistrySyncRetries=0", "-Deureka.waitTimeInMsWhenSyncEmpty=0",
                    "-Deureka.shouldUseReadOnlyResponseCache=false", "org.eclipse.jetty.runner.Runner", "--port",
                    String.valueOf(eureka), "--path", "/eureka", "src/test/servers/target/eureka/eureka-server-1.10.1.war");
        }
        return eureka;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port; the socket is closed before the number
        // is returned.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts a main with the class path laid by src/test/servers and waits until it listens on the port. */
    static void start(int port, String classPath, String... mainAndArgs) throws Exception {
        DIR.mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
                .getPath(), "-cp", "src/test/servers/target/" + classPath + "/*"));
        command.addAll(Arrays.asList(mainAndArgs));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(DIR, classPath + "-" + port + ".out")).start();
        STARTED.add(process);
        // 600 tries of 100 ms give a child up to one minute to start listening.
        for (int tries = 0; tries < 600; tries++) {
            // A successful connection means the server is listening; the socket is closed at once.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // The first element of mainAndArgs names what failed in the message, for Eureka a -D
        // setting rather than the main.
        throw new IllegalStateException(mainAndArgs[0] + " did not listen on " + port);
    }
}
