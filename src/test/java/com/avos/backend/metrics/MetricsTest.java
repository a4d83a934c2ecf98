/*
 * Runs the metric emitters against real receivers: MongoDB on its default port, the
 * MulticaseSinker program in a thread or a child JVM, and a CloudWatch HTTP stub process.
 * MulticaseEmitter sends to the sink's local port, the sink stores events in collection
 * commonEvent of database meiwei, and the tests count that collection. The CloudWatch test instead
 * asks the stub for the data points it received.
 */
package com.avos.backend.metrics;

import com.avos.backend.TestServers;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/* Emitters and the sink program, with the sink's settings from src/main/resources/fetcher.properties. */
public class MetricsTest {

    static Mongo mongo;
    static DBCollection events;

    @BeforeClass
    public static void start() throws Exception {
        TestServers.mongoOnDefaultPort();
        mongo = new Mongo("127.0.0.1", 27017);
        events = mongo.getDB("meiwei").getCollection("commonEvent");
    }

    @AfterClass
    public static void stop() {
        mongo.close();
    }

    static MulticaseEmitter emitter(int port) {
        MulticaseEmitter emitter = new MulticaseEmitter();
        emitter.setAddress("127.0.0.1");
        emitter.setPort(port);
        emitter.setTtl(1);
        emitter.setEsfPath("CommonEvent.esf");
        emitter.initialize();
        return emitter;
    }

    /**
     * Polls every 100 ms, about 10 s at most, until the query matches count documents; on timeout
     * it just returns and the caller's assertions fail.
     */
    static void awaitCount(BasicDBObject query, long count) throws InterruptedException {
        for (int i = 0; i < 100 && events.count(query) < count; i++)
            Thread.sleep(100);
    }

    @Test
    public void emittedEventsAreSunkIntoMongo() throws Exception {
        // Runs the sink's main in a thread so the test can interrupt it once done.
        Thread sink = new Thread(() -> MulticaseSinker.main(new String[0]));
        sink.start();
        // Gives the sink 1.5 s to start listening before the first emit.
        Thread.sleep(1500);
        MulticaseEmitter emitter = emitter(9191);
        emitter.emit(Arrays.asList(new BasicDatum("host1", "fetched", 3.0), new BasicDatum("host1", "failed", 1.0)), "AVOS/Sink");
        BasicDBObject ns = new BasicDBObject("namespace", "AVOS/Sink");
        awaitCount(ns, 2);
        emitter.destroy();
        Thread.sleep(500);
        sink.interrupt();
        sink.join(5000);

        // Counts the whole collection, not only this namespace, so it holds only when the
        // collection starts without other events.
        Assert.assertEquals("System::Startup and Shutdown events are ignored", 2, events.count());
        DBObject fetched = events.findOne(new BasicDBObject("dimension", "fetched"));
        Assert.assertEquals("AVOS/Sink", fetched.get("namespace"));
        Assert.assertEquals("host1", fetched.get("hostname"));
        Assert.assertEquals("3.0", fetched.get("value"));
        // Called only to show that emit returns with no receiver; nothing is asserted.
        new DummyEmitter().emit(Arrays.asList(new BasicDatum("host1", "logged", 2.0)), "AVOS/Log");
    }

    @Test
    public void sinkWithCredentialsFromTheFileAuthenticates() throws Exception {
        File dir = Files.createTempDirectory("sink").toFile();
        // This directory goes first on the child's class path below, so this fetcher.properties,
        // with its own port and Mongo credentials, is the copy the sink finds.
        try (FileWriter w = new FileWriter(new File(dir, "fetcher.properties"))) {
            w.write("lwes.address=127.0.0.1\nlwes.port=9192\nmongo.username=avos\nmongo.password=secret\n");
        }
        File log = new File(dir, "sink.log");
        // A separate JVM lets the sink read the settings written above; --add-opens opens
        // java.lang to reflection from class-path code, and all output goes to sink.log.
        Process sink = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), MulticaseSinker.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Waits up to about 10 s for the sink to log that it is starting.
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("begin to start"); i++)
                Thread.sleep(100);
            MulticaseEmitter emitter = emitter(9192);
            emitter.emit(Arrays.asList(new BasicDatum("host2", "fetched", 5.0)), "AVOS/Auth");
            Thread.sleep(2000);
            emitter.destroy();
        } finally {
            sink.destroy();
            sink.waitFor(5, TimeUnit.SECONDS);
        }
        // the stand-in server knows no users: authentication as "avos" fails, nothing is stored
        Assert.assertEquals(0, events.count(new BasicDBObject("namespace", "AVOS/Auth")));
        Assert.assertTrue(new String(Files.readAllBytes(log.toPath())).contains("exception occurred"));
    }

    @Test
    public void cloudWatchEmitterPutsMetricData() throws Exception {
        int port = TestServers.freePort();
        // The stub is a single Java source file run directly by the java launcher, listening on
        // the port it is given.
        Process stub = TestServers.start(port, System.getProperty("java.home") + "/bin/java", "stubs/CloudWatchStub.java", "" + port);
        try {
            S3Emitter emitter = new S3Emitter();
            emitter.accessKey = "AKIDEXAMPLE";
            emitter.secret = "secret";
            emitter.setEndpoint("http://127.0.0.1:" + port);
            emitter.init();
            emitter.emit(Arrays.asList(new BasicDatum("host1", "fetched", 42.0), new BasicDatum("host2", "failed", 7.0)), "AVOS/Fetcher");
            try (InputStream in = new URL("http://127.0.0.1:" + port + "/datapoints?Namespace=AVOS/Fetcher").openStream()) {
                // The stub returns one line per datum: name, dimension, value and unit,
                // tab-separated, in emit order.
                Assert.assertEquals("fetched\thostname=host1\t42.0\tCount\nfailed\thostname=host2\t7.0\tCount",
                        IOUtils.toString(in, "UTF-8"));
            }
        } finally {
            stub.destroy();
        }
    }
}
