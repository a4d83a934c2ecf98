/*
 * Runs a ZooKeeper server in-process on a free port with a temporary data directory. One test then
 * drives EnvSetupApp to build the /AVOS tree and GenericTaskManager workers to claim fetcher
 * slots. It follows them through full slots, a configuration change, a server restart and a
 * session expiry. The static fields let startServer restart on the same port and data, and each
 * step depends on the state the previous one left.
 */
package com.avos.backend.comm.zk;

import com.avos.backend.TestServers;
import com.avos.backend.comm.Constants;
import com.avos.backend.comm.GlobalInformation;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/* EnvSetupApp and GenericTaskManager against a real in-process ZooKeeper server. */
public class ZooKeeperJobsTest {

    static File dir;
    static int port;
    static String address;
    static ServerCnxnFactory factory;

    /**
     * Restarting with the same directory and port keeps the stored nodes and lets clients
     * reconnect to the same address; the server ticks every 2000 ms and accepts up to 100
     * connections.
     */
    static void startServer() throws Exception {
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("zk.session.timeout", "6000");
        dir = Files.createTempDirectory("zk").toFile();
        port = TestServers.freePort();
        address = "127.0.0.1:" + port;
        startServer();
    }

    @AfterClass
    public static void stop() {
        factory.shutdown();
    }

    static GlobalInformation config(String nodes) {
        GlobalInformation g = new GlobalInformation();
        g.setExpectedNodes(nodes);
        g.setQueueCapacity("100");
        return g;
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), then asserts once more, so a condition
     * that never holds fails the test instead of falling through.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        Assert.assertTrue(condition.call());
    }

    /**
     * Returns only once beforeStart returns; when every slot is taken, that call blocks, as the
     * third worker shows.
     */
    static GenericTaskManager worker() {
        GenericTaskManager w = new GenericTaskManager(address, Constants.FETCHER_CONF_PATH);
        w.beforeStart();
        return w;
    }

    @Test
    public void setUpTreeThenWorkersTakeSlots() throws Exception {
        // The first configuration lands under /AVOS/Sharders and the second under /AVOS/Fetchers,
        // so fetchers expect 2 nodes, which gives two slots.
        Assert.assertTrue(new EnvSetupApp(address, config("1"), config("2")).checkAndCreate());
        // run again with other values: existing nodes are kept as they are
        Assert.assertTrue(new EnvSetupApp(address, config("5"), config("5")).checkAndCreate());
        ZooKeeper zk = new ZooKeeper(address, 6000, e -> { });
        try {
            await(() -> zk.getState() == ZooKeeper.States.CONNECTED);
            Assert.assertEquals("AVOS - discover, share, collect the internet", new String(zk.getData("/AVOS", false, null)));
            Assert.assertEquals("1", GlobalInformation.getInstance(new String(zk.getData("/AVOS/Sharders", false, null))).getExpectedNodes());
            Assert.assertEquals("2", GlobalInformation.getInstance(new String(zk.getData("/AVOS/Fetchers", false, null))).getExpectedNodes());

            // With two slots, the first worker gets index 0 and the second index 1.
            GenericTaskManager first = worker();
            GenericTaskManager second = worker();
            Assert.assertTrue(first.isServing() && second.isServing());
            Assert.assertEquals(0, first.getCurrentTaskIndex());
            Assert.assertEquals(1, second.getCurrentTaskIndex());
            String slot = new String(zk.getData("/AVOS/Fetchers/node-1", false, null));
            Assert.assertTrue(slot, slot.contains("\"hostname\"") && slot.contains("\"beginTime\""));

            // all slots taken: a third worker waits until the first one stops
            final GenericTaskManager[] third = new GenericTaskManager[1];
            // The third worker is built on its own thread because worker() blocks; after 5 s it is
            // still null, meaning it is still waiting.
            Thread t = new Thread(() -> third[0] = worker());
            t.start();
            Thread.sleep(5000);
            Assert.assertNull(third[0]);
            first.afterStop();
            Assert.assertFalse(first.isServing());
            // Stopping the first worker frees index 0, which the third worker then takes.
            t.join(30000);
            Assert.assertEquals(0, third[0].getCurrentTaskIndex());
            Assert.assertTrue(third[0].isServing());

            // a change of the expected nodes reaches a running worker
            zk.setData(Constants.FETCHER_CONF_PATH, config("3").getGson().getBytes(), -1);
            await(() -> "3".equals(second.getGlobalConfig().getExpectedNodes()));

            // a mere disconnect leaves the worker serving
            factory.shutdown();
            await(() -> second.getConnectState() == DefaultWatcher.ConnectState.Uncertainly);
            Assert.assertTrue(second.isServing());
            Assert.assertFalse(second.needRetry());
            startServer();
            await(() -> second.getConnectState() == DefaultWatcher.ConnectState.Connected);

            // an expired session: no longer serving, retry needed
            ZooKeeper clone = new ZooKeeper(address, 6000, e -> { }, second.getZooKeeper().getSessionId(),
                    second.getZooKeeper().getSessionPasswd());
            await(() -> clone.getState() == ZooKeeper.States.CONNECTED);
            clone.close();
            await(() -> second.getConnectState() == DefaultWatcher.ConnectState.Disconnect);
            Assert.assertFalse(second.isServing());
            Assert.assertTrue(second.needRetry());
            third[0].afterStop();
        } finally {
            zk.close();
        }
    }
}
