/*
 * Runs MemcachedStore against a real memcached process on a free local port. get answers null
 * while no client is set, and after set the one-second expiry reads back as 3600.
 */
package com.avos.backend.memcached;

import com.avos.backend.TestServers;

import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

import org.junit.Assert;
import org.junit.Test;

public class MemcachedStoreTest {

    @Test
    public void setThenGetWithShortExpiryTakenAsAnHour() throws Exception {
        int port = TestServers.freePort();
        Process memcached = TestServers.start(port, "memcached", "-l", "127.0.0.1", "-p", "" + port, "-U", "0", "-u", "root");
        MemcachedClient client = new MemcachedClient(new InetSocketAddress("127.0.0.1", port));
        try {
            MemcachedStore store = new MemcachedStore();
            Assert.assertNull("without a client", store.get("k"));
            store.setMemcachedClient(client);
            store.setExpiredTime(1);
            store.set("k", "value");
            Assert.assertEquals(3600, store.getExpiredTime());
            // Sleeping 2.1 s outlasts the requested one-second expiry, so finding the value
            // afterwards shows the hour was used.
            Thread.sleep(2100);
            Assert.assertEquals("value", store.get("k"));
            Assert.assertNull(store.get("missing"));
        } finally {
            client.shutdown();
            memcached.destroy();
        }
    }
}
