/*
 * Counts rate-limited operations in Redis: each LimitedOperation's id names one hash, and each
 * field in it holds one caller's counter as a decimal string. The Jedis pool is built in
 * initialize after host and port are injected, so every other method needs initialize to have run
 * first, and cleanup destroys it. Each method borrows one connection and hands it back in a
 * finally block, even when the command throws. An expiry set by setRateLimitTTL applies to the
 * whole hash, so when it lapses all fields of that operation reset together.
 */
package com.avos.backend.ratelimit.impl;

import com.avos.backend.ratelimit.RateLimiter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis implementation of {@link RateLimiter}
 *  
 **/
public class RedisRateLimiter implements RateLimiter<LimitedOperation, String>{
  
  private String redisHost;
  
  private int redisPort;
  
  private JedisPool pool;
  
  @PostConstruct
  public void initialize(){
    final GenericObjectPool.Config config = new GenericObjectPool.Config();
    // Makes the pool validate a connection before handing it out.
    config.testOnBorrow = true;
    pool = new JedisPool(config, redisHost, redisPort);
  }
  
  @PreDestroy
  public void cleanup(){
    if(pool!=null){
      pool.destroy();
    }
  }
  
  @Override
  public long increment(LimitedOperation operation, String field) {
    Jedis jedis = pool.getResource();
    Long result = -1L;
    try {
      result = jedis.hincrBy(operation.getId(), field, 1);
    }
    finally {
      pool.returnResource(jedis);
    }
    return result;
  }

  @Override
  public boolean shouldAllow(LimitedOperation operation, String field, long max) {
    Jedis jedis = pool.getResource();
    long count = 0;
    try {
      String countStr = jedis.hget(operation.getId(), field);
      count = parseCounter(countStr);
    }
    finally {
      pool.returnResource(jedis);
    }
    // A missing or unparsable counter counts as 0, so any max of 0 or more is allowed then. The
    // test is inclusive: with max 5 a stored count of 5 is still allowed.
    return count<=max;
  }
  

  @Override
  public boolean setRateLimitTTL(LimitedOperation operation, int ttl) {
    Jedis jedis = pool.getResource();
    Long response = -1L;
    try {
      final long ttlSetBefore = jedis.ttl(operation.getId());
      // TTL is non-positive when the key has no expiry or does not exist. A positive value means a
      // period is already running, so response stays -1 and the method returns false without
      // touching the expiry.
      if(ttlSetBefore <= 0){
        response = jedis.expire(operation.getId(), ttl);
      }
    }
    finally {
      pool.returnResource(jedis);
    }
    return response>0L;
  }

  @Override
  public long getCurrentCount(LimitedOperation operation, String field) {
    Jedis jedis = pool.getResource();
    long count = 0L;
    try {
      final String resultStr = jedis.hget(operation.getId(), field);
      count = parseCounter(resultStr);
    }
    finally {
      pool.returnResource(jedis);
    }
    return count;
  }
  
  @Override
  public void clearFeild(LimitedOperation operation, String field) {
    Jedis jedis = pool.getResource();
    try {
      jedis.hset(operation.getId(), field, "0");
    }
    finally {
      pool.returnResource(jedis);
    }
  }
  
  /**
   * Turns a stored counter into a number: null, blank, "nil" or unparsable text all give 0, while
   * "7" gives 7.
   */
  private long parseCounter(String countStr){
    long count = 0;
    if(StringUtils.hasText(countStr) && !"nil".equals(countStr)){
      try{
        count = Long.parseLong(countStr);
      }catch(Exception e){
      }
    }
    return count;
  }

  @Required
  public void setRedisHost(String redisHost) {
    this.redisHost = redisHost;
  }

  @Required
  public void setRedisPort(int redisPort) {
    this.redisPort = redisPort;
  }

}
