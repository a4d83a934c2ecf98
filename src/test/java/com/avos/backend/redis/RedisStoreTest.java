/*
 * Wires RedisStore through a Spring context that supplies its $fetcher{...} settings and a
 * JedisPool on a fresh Redis process. The tests then check node registration and expiry, queues
 * with a priority jump, newest-first feeds, CSS and discard caches, and meta responses that need a
 * prefix. The context and Redis live for the whole class, so keys from one test stay visible to
 * the next.
 */
package com.avos.backend.redis;

import com.avos.backend.TestServers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

public class RedisStoreTest {

    static int port;
    static Process redis;
    static AnnotationConfigApplicationContext context;
    static RedisStore store;

    /* The fetcher's wiring: $fetcher{...} settings and a JedisPool bean. */
    @Configuration
    static class FetcherConfig {
        @Bean
        static PropertyPlaceholderConfigurer fetcherSettings() {
            Properties p = new Properties();
            // The 1 s blocking dequeue and the 1 s node lifetime are what the timing tests below
            // wait against.
            p.setProperty("redis.blockTimeSec", "1");
            p.setProperty("redis.expirationSec", "1");
            p.setProperty("redis.queuePrefix", "queue:");
            p.setProperty("redis.nodePrefix", "node:");
            p.setProperty("redis.discardPrefix", "discard:");
            p.setProperty("redis.cssPrefix", "css:");
            p.setProperty("redis.discardTimeout", "60");
            p.setProperty("redis.cssTimeout", "60");
            PropertyPlaceholderConfigurer c = new PropertyPlaceholderConfigurer();
            c.setPlaceholderPrefix("$fetcher{");
            c.setProperties(p);
            return c;
        }

        @Bean
        JedisPool jedisPool() {
            // Reads the static port, which start sets before building the context.
            return new JedisPool("127.0.0.1", port);
        }

        @Bean
        RedisStore redisStore() {
            return new RedisStore();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        port = TestServers.freePort();
        redis = TestServers.redis(port);
        context = new AnnotationConfigApplicationContext(FetcherConfig.class);
        store = context.getBean(RedisStore.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        redis.destroy();
    }

    @Test
    public void nodesQueuesAndCaches() throws Exception {
        store.registerNode("fetcher-1", "host-a");
        store.registerNode("fetcher-2", "host-b");
        Assert.assertEquals(new HashSet<String>(Arrays.asList("fetcher-1", "fetcher-2")), store.nodes());

        store.enqueue("fetcher-1", "http://a");
        store.enqueue("fetcher-1", "http://b");
        store.enqueueWithPriority("fetcher-1", "http://urgent");
        // The priority entry jumps ahead; the other two then leave in insertion order.
        Assert.assertEquals("http://urgent", store.dequeue("fetcher-1"));
        Assert.assertEquals("http://a", store.dequeue("fetcher-1"));
        Assert.assertEquals("http://b", store.dequeue("fetcher-1"));

        store.addFeed("u1", "f1");
        store.addFeed("u1", "f2");
        store.addFeed("u1", "f3");
        Assert.assertEquals(Arrays.asList("f3", "f2", "f1"), store.getFeeds("u1"));
        store.removeFeed("u1", "f2");
        // After f2 is removed, trimming to one keeps just the newest, f3.
        store.trimFeeds("u1", 1);
        Assert.assertEquals(Collections.singletonList("f3"), store.getFeeds("u1"));

        store.addCSS("http://site/style.css", "body{}");
        Assert.assertEquals("body{}", store.getCSS("http://site/style.css"));
        Assert.assertNull(store.getCSS("http://site/other.css"));

        Assert.assertFalse(store.isDiscarded("http://spam"));
        store.addDiscardUrl("http://spam");
        Assert.assertTrue(store.isDiscarded("http://spam"));
    }

    @Test
    public void registeredNodesExpire() throws Exception {
        store.registerNode("short-lived", "host-c");
        Assert.assertTrue(store.nodes().contains("short-lived"));
        // 2.1 s outlasts the 1 s expiration, so the node has dropped out.
        Thread.sleep(2100);
        Assert.assertFalse(store.nodes().contains("short-lived"));
    }

    @Test
    public void emptyQueueGivesNullAfterBlockTime() {
        long start = System.currentTimeMillis();
        Assert.assertNull(store.dequeue("idle-node"));
        // 900 ms leaves slack on the 1 s block time.
        Assert.assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    public void metaResponsesNeedAPrefix() {
        store.addMetaResponse("req", "resp");
        // Without a prefix the response cannot be read back.
        Assert.assertNull(store.getMetaResponse("req"));
        store.setMetaResponsePrefix("meta:");
        store.setMetaResponseTimeout(60);
        try {
            store.addMetaResponse("req", "resp");
            Assert.assertEquals("resp", store.getMetaResponse("req"));
        } finally {
            // Reset because the store is shared: later tests see it without a prefix again.
            store.setMetaResponsePrefix(null);
        }
    }
}
