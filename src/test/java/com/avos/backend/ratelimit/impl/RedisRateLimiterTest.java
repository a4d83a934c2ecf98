/*
 * Drives RedisRateLimiter against a Redis process on a free port. Per-user counts start at 0 and
 * grow by one per increment, and shouldAllow turns false once the count passes the limit. The
 * operation's TTL can be set only once, and clearing a user's field brings the count back to 0.
 */
package com.avos.backend.ratelimit.impl;

import com.avos.backend.TestServers;

import org.junit.Assert;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisRateLimiterTest {

    @Test
    public void countsAgainstMaximumWithOneTtl() throws Exception {
        int port = TestServers.freePort();
        Process redis = TestServers.redis(port);
        RedisRateLimiter limiter = new RedisRateLimiter();
        limiter.setRedisHost("127.0.0.1");
        limiter.setRedisPort(port);
        limiter.initialize();
        try {
            LimitedOperation op = LimitedOperation.IMAGE_CROP;
            Assert.assertEquals(0, limiter.getCurrentCount(op, "user1"));
            Assert.assertEquals(1, limiter.increment(op, "user1"));
            Assert.assertEquals(2, limiter.increment(op, "user1"));
            // A count of 2 with limit 2 is still allowed; after the next increment, 3 over 2 is
            // refused.
            Assert.assertTrue(limiter.shouldAllow(op, "user1", 2));
            limiter.increment(op, "user1");
            Assert.assertFalse(limiter.shouldAllow(op, "user1", 2));
            Assert.assertEquals(3, limiter.getCurrentCount(op, "user1"));

            Assert.assertTrue(limiter.setRateLimitTTL(op, 100));
            Assert.assertFalse("a TTL is set only once", limiter.setRateLimitTTL(op, 5000));
            Jedis jedis = new Jedis("127.0.0.1", port);
            // The TTL sits on the key op.getId(), not on a per-user key.
            Assert.assertTrue(jedis.ttl(op.getId()) <= 100);
            jedis.disconnect();

            limiter.clearFeild(op, "user1");
            Assert.assertEquals(0, limiter.getCurrentCount(op, "user1"));
            Assert.assertTrue(limiter.shouldAllow(op, "user1", 0));
        } finally {
            limiter.cleanup();
            redis.destroy();
        }
    }
}
