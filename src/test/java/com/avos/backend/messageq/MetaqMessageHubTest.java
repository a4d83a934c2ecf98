/*
 * Boots an in-process ZooKeeper and one MetaQ broker per class on free local ports, serving the
 * topics in TOPICS with two partitions each, and builds MetaqMessageHub instances against them
 * through hub, which records each in HUBS. Tests cover a duplex hub, write-only and read-only
 * hubs, bad topic lists, an unreachable ZooKeeper and the URL-hashing partition selector. At class
 * end each recorded hub's session factory is shut through reflection before the broker and
 * ZooKeeper stop.
 */
package com.avos.backend.messageq;

import com.avos.backend.TestServers;
import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.MessageSessionFactory;
import com.taobao.metamorphosis.client.consumer.MessageListener;
import com.taobao.metamorphosis.cluster.Partition;
import com.taobao.metamorphosis.server.assembly.MetaMorphosisBroker;
import com.taobao.metamorphosis.server.utils.MetaConfig;
import com.taobao.metamorphosis.utils.ZkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/* MetaqMessageHub through a real MetaQ broker and ZooKeeper, both in-process. */
public class MetaqMessageHubTest {

    /**
     * Semicolon-separated: start splits it into the broker's topic list, while hubs receive the
     * whole string.
     */
    static final String TOPICS = "avos-fetch-tasks;avos-refetch-tasks";
    /**
     * Filled by hub only, so stop shuts just those hubs; the hub built directly in the
     * unreachable-ZooKeeper case is not listed.
     */
    static final List<MetaqMessageHub> HUBS = new ArrayList<MetaqMessageHub>();
    static ServerCnxnFactory zk;
    static MetaMorphosisBroker broker;
    static String zkConnect;

    /* The caller's listener: keeps "body|attribute" of each message. */
    static class Received implements MessageListener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        @Override
        public void recieveMessages(Message message) {
            // The body is decoded with the platform charset; the tests send the URL as both body
            // and attribute, so entries read url|url.
            messages.add(new String(message.getData()) + "|" + message.getAttribute());
        }

        @Override
        public Executor getExecutor() {
            return null;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("metaq").toFile();
        zkConnect = "127.0.0.1:" + TestServers.freePort();
        // The port is parsed back out of zkConnect so the server binds the address clients are
        // given; 100 caps connections per client host.
        zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", Integer.parseInt(zkConnect.split(":")[1])), 100);
        // Snapshots and transaction log share the temp directory; 2000 ms is the tick time.
        zk.startup(new ZooKeeperServer(dir, dir, 2000));
        MetaConfig mc = new MetaConfig();
        mc.setBrokerId(0);
        mc.setServerPort(TestServers.freePort());
        mc.setDataPath(new File(dir, "data").getPath());
        mc.setHostName("127.0.0.1");
        mc.setNumPartitions(2);
        mc.setUnflushThreshold(0);
        ZkUtils.ZKConfig zkConfig = new ZkUtils.ZKConfig();
        zkConfig.zkConnect = zkConnect;
        // The same root is passed to each hub in hub, so broker and clients meet under one path.
        zkConfig.zkRoot = "/avos-fetch-meta";
        mc.setZkConfig(zkConfig);
        mc.setTopics(Arrays.asList(TOPICS.split(";")));
        mc.verify();
        broker = new MetaMorphosisBroker(mc);
        broker.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // the hub has no close: shut its session factories while ZooKeeper still runs, else their exit hooks hang
        Field factory = MetaqMessageHub.class.getDeclaredField("sessionFactory");
        factory.setAccessible(true);
        for (MetaqMessageHub hub : HUBS)
            ((MessageSessionFactory) factory.get(hub)).shutdown();
        broker.stop();
        zk.shutdown();
    }

    /**
     * Registers the hub only after init returns, so a hub whose init throws is never shut in stop.
     */
    static MetaqMessageHub hub(String topics, String group, String mode, MessageListener listener) {
        MetaqMessageHub hub = new MetaqMessageHub(zkConnect, topics, group, "/avos-fetch-meta", mode, listener);
        hub.init();
        HUBS.add(hub);
        return hub;
    }

    @Test
    public void messagesOnTwoTopicsReachTheListener() throws Exception {
        Received duplexListener = new Received();
        MetaqMessageHub duplex = hub(TOPICS, "avos-fetcher", "Duplex", duplexListener);
        duplex.enqueue("avos-fetch-tasks", "http://example.com/a");
        duplex.enqueue("avos-refetch-tasks", "http://example.com/b");
        // Compared as sets, since the two topics deliver independently and may arrive in either
        // order; each poll waits up to 30 s.
        Assert.assertEquals(new java.util.HashSet<String>(Arrays.asList("http://example.com/a|http://example.com/a",
                "http://example.com/b|http://example.com/b")),
                new java.util.HashSet<String>(Arrays.asList(duplexListener.messages.poll(30, TimeUnit.SECONDS),
                        duplexListener.messages.poll(30, TimeUnit.SECONDS))));
        // Both messages already went to the listener, so a direct dequeue comes back null after
        // its 1000 wait.
        Assert.assertNull(duplex.dequeue("avos-fetch-tasks", 1000));

        // a writer publishes but consumes nothing
        Received writerListener = new Received();
        hub(TOPICS, "avos-writer", "Simplex_Write", writerListener).enqueue("avos-fetch-tasks", "http://example.com/c");
        // The writer's message lands on the duplex hub's listener, because that hub still consumes
        // the topic.
        Assert.assertEquals("http://example.com/c|http://example.com/c", duplexListener.messages.poll(30, TimeUnit.SECONDS));
        Assert.assertNull(writerListener.messages.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void readerHasNoProducersAndFailuresReachTheCaller() {
        MetaqMessageHub reader = hub(TOPICS, "avos-reader", "Simplex_Read", new Received());
        try {
            reader.enqueue("avos-fetch-tasks", "http://example.com/d");
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertEquals("No topic named: avos-fetch-tasks", e.getMessage());
        }
        try {
            // An empty topic string fails inside init, so hub throws before this hub reaches HUBS.
            hub("", "avos-fetcher", "Duplex", new Received());
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertEquals("Empty topics for metaq", e.getMessage());
        }
        // a topic the broker doesn't serve: the send fails and the caller hears of it
        try {
            hub("avos-unknown-tasks", "avos-writer", "Simplex_Write", new Received()).enqueue("avos-unknown-tasks", "http://example.com/e");
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertEquals("failed to send message", e.getMessage());
        }
        // a client that can't reach ZooKeeper doesn't start
        try {
            new MetaqMessageHub("127.0.0.1:none", TOPICS, "avos-fetcher", "/avos-fetch-meta", "Duplex", new Received()).init();
            Assert.fail();
        } catch (RuntimeException e) {
            Assert.assertEquals("failed to initialize meta client", e.getMessage());
        }
    }

    @Test
    public void partitionSelectorHashesTheUrl() throws Exception {
        MetaqMessageHub.HashedUrlPartitionSelector selector = new MetaqMessageHub.HashedUrlPartitionSelector();
        List<Partition> partitions = Arrays.asList(new Partition(0, 0), new Partition(0, 1), new Partition(0, 2));
        Message m = new Message("t", new byte[0], "http://example.com/x");
        Partition chosen = selector.getPartition("t", partitions, m);
        // Expected index: the attribute's hashCode with the sign bit masked off, modulo the
        // partition count, so three partitions give 0, 1 or 2.
        Assert.assertEquals(partitions.get(("http://example.com/x".hashCode() & 0x7FFFFFFF) % 3), chosen);
        // Same attribute with a different body gives the same partition: only the attribute
        // counts.
        Assert.assertSame(chosen, selector.getPartition("t", partitions, new Message("t", new byte[1], "http://example.com/x")));
        // A message with no attribute goes to the first partition.
        Assert.assertSame(partitions.get(0), selector.getPartition("t", partitions, new Message("t", new byte[0])));
        // No partitions gives null, not an exception.
        Assert.assertNull(selector.getPartition("t", Collections.<Partition>emptyList(), m));
    }
}
