package com.avos.backend;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: free local ports, server processes (redis-server, memcached, ...) on 127.0.0.1
 * that stop with the test JVM, and the in-process MongoDB stand-in.
 */
public final class TestServers {

    private TestServers() {}

    /**
     * Port 0 lets the OS choose. The socket closes before returning, so the port is free when
     * checked but not reserved for the caller.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the command and waits until the port accepts connections. */
    public static Process start(int port, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // Each server's output and errors go to target/<program>-<port>.log, the file the failure
        // message below refers to.
        pb.redirectOutput(new File("target/" + new File(command[0]).getName() + "-" + port + ".log"));
        final Process p = pb.start();
        // Ends the process with the JVM even when a test never stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Up to 300 tries 100 ms apart, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                // A process that has exited ends the wait at once.
                if (!p.isAlive())
                    throw new IllegalStateException(command[0] + " exited: see target/*-" + port + ".log");
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(command[0] + " did not open port " + port);
    }

    private static MongoServer mongo;

    /** The MongoDB stand-in (mongo-java-server) on 127.0.0.1:27017, the default address, once per JVM. */
    public static synchronized void mongoOnDefaultPort() {
        // A second bind to 27017 in the same JVM would clash, so later calls reuse the running
        // server.
        if (mongo == null) {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 27017);
        }
    }

    public static Process redis(int port) throws Exception {
        // An empty --save and --appendonly no keep the server from writing data to disk.
        return start(port, "redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no");
    }
}
