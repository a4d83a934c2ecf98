/*
 * Wraps a shared Jedis pool for several Redis-backed stores: per-node message queues, a registry
 * of nodes, per-user feed lists, and caches for meta responses, CSS and discarded URLs. Every
 * public method borrows a connection, runs its command and gives the connection back through
 * release, which returns it as broken when a command failed. Failures are logged or ignored rather
 * than thrown, so callers see null, false or no effect instead. Key prefixes and expiry times come
 * from injected configuration values, and the meta-response cache stays off until
 * setMetaResponsePrefix gives it a prefix.
 */
package com.avos.backend.redis;

import com.avos.backend.logic.MD5Logic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Component
public class RedisStore {
	Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	@Autowired
	private JedisPool pool;
  /**
   * Seconds a dequeue blocks waiting for a message before giving up with null.
   */
  @Value("$fetcher{redis.blockTimeSec}")
	private int blockTimeSec;
  /**
   * Expiry in seconds for node entries written by registerNode.
   */
  @Value("$fetcher{redis.expirationSec}")
	private int expirationSec;
  @Value("$fetcher{redis.queuePrefix}")
	private String queuePrefix;
  @Value("$fetcher{redis.nodePrefix}")
	private String nodePrefix;
  @Value("$fetcher{redis.discardPrefix}")
  private String discardPrefix;
  @Value("$fetcher{redis.cssPrefix}")
  private String cssPrefix;
  /**
   * Seconds a discard mark written by addDiscardUrl lives.
   */
  @Value("$fetcher{redis.discardTimeout}")
  private int discardTimeout;
  /**
   * Seconds a cached CSS entry lives.
   */
  @Value("$fetcher{redis.cssTimeout}")
  private int cssTimeout;
  /**
   * While null, addMetaResponse and getMetaResponse do nothing. No injected value sets it; only
   * the setter does.
   */
  private String metaResponsePrefix = null;
  private int metaResponseTimeout = 0;

  public JedisPool getPool() {
    return pool;
  }

  public void setPool(JedisPool pool) {
    this.pool = pool;
  }
  

  public String getMetaResponsePrefix() {
    return metaResponsePrefix;
  }

  public void setMetaResponsePrefix(String metaResponsePrefix) {
    this.metaResponsePrefix = metaResponsePrefix;
  }


  public int getMetaResponseTimeout() {
    return metaResponseTimeout;
  }

  public void setMetaResponseTimeout(int metaResponseTimeout) {
    this.metaResponseTimeout = metaResponseTimeout;
  }

  private static void releaseException(final JedisPool pool,
			final Jedis jedis) {
		release(pool, jedis, true);
	}
	
	private static void releaseNormal(final JedisPool pool,
			final Jedis jedis) {
		release(pool, jedis, false);
	}

	/**
	 * A null connection is a no-op. Each caller nulls jedis after returning it as broken, so its
	 * finally block does not return the same connection a second time.
	 */
	private static void release(final JedisPool pool,
			final Jedis jedis, boolean exceptionOccurred) {
		if (jedis == null)
			return;
		if (exceptionOccurred) {
			pool.returnBrokenResource(jedis);
		} else {
			pool.returnResource(jedis);
		}
	}

	/**
	 * Lists node ids by matching keys with the pattern nodePrefix* and stripping the prefix.
	 * Returns null on any Redis failure.
	 */
	public Set<String> nodes() {
		Jedis jedis = null;
		try {		   
      jedis = pool.getResource();
      try {
        Set<String> keys = handleKeys(jedis, nodePrefix);
        Set<String> strippedKeys = new HashSet<String>();
        for (String key : keys) {
          // replaceFirst reads nodePrefix as a regular expression; with prefix node: the key
          // node:a1 becomes a1.
          String strippedKey = key.replaceFirst(nodePrefix, "");
          strippedKeys.add(strippedKey);
        }
        return strippedKeys;
      }
      catch (RuntimeException je) {
        // This catch takes every RuntimeException from the commands, connection errors included,
        // so the outer catch only sees exceptions from getResource, while jedis is still null.
        logger.error(je.getMessage(), je);
        releaseException(pool, jedis);
        jedis = null;
      }
      return null;
    }
    catch (JedisConnectionException je) {
      logger.warn("Can't connect to redis: " + je.getMessage());
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return null;
	}
	
	/**
	 * Stored with an expirationSec expiry, so the node drops out of nodes() unless it registers
	 * again before then.
	 */
	public void registerNode(String nodeId, String hostname) {
		Jedis jedis = null;
		try {
      jedis = pool.getResource();
      try {
        handleSet(jedis, nodePrefix + nodeId, hostname);        
      }
      catch (RuntimeException je) {
        logger.error(je.getMessage(), je);
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      logger.warn("Can't connect to redis: " + je.getMessage());
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
	}
	
	/**
	 * Blocks up to blockTimeSec for a message on the node's queue. Null means a timeout or a
	 * failure.
	 */
	public String dequeue(final String nodeId) {
		Jedis jedis = null;
		try {
      jedis = pool.getResource();
      try {
        return handlePop(jedis, queuePrefix + nodeId);
      }
      catch (RuntimeException je) {
        logger.error(je.getMessage(), je);
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      logger.warn("Can't connect to redis: " + je.getMessage());
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return null;
	}

	/**
	 * Pushes onto the head with LPUSH; dequeue pops from the tail, so messages come out in arrival
	 * order.
	 */
	public void enqueue(String nodeId, String msg) {
		// Up to three attempts
		int tryCount = 3;
		boolean pushed = false;
		Jedis jedis = null;
		// Each failed attempt returns its connection as broken and nulls jedis, so that
		// iteration's finally block skips it. After three failures the message is dropped, leaving
		// only log entries.
		while (tryCount > 0 && false == pushed) {
			--tryCount;
			try {
		    jedis = pool.getResource();
        try {
          handlePush(jedis, queuePrefix + nodeId, msg);
          pushed = true;
        }
        catch (RuntimeException je) {
          logger.error(je.getMessage(), je);
          releaseException(pool, jedis);
          jedis = null;
        }
		  }
		  catch (JedisConnectionException je) {
		    logger.warn("Can't connect to redis: " + je.getMessage());
        releaseException(pool, jedis);
        jedis = null;
		  }
		  finally {
		    releaseNormal(pool, jedis);
		  }
		}
	}
	
	/**
	 * RPUSH puts the message at the tail, the end dequeue pops from, so it is taken before
	 * anything queued with enqueue.
	 */
	public void enqueueWithPriority(String nodeId, String msg) {
    // Up to three attempts
    int tryCount = 3;
    boolean pushed = false;
    Jedis jedis = null;
    while (tryCount > 0 && false == pushed) {
      --tryCount;
      try {
        jedis = pool.getResource();
        try {
          handlePushWithPriority(jedis, queuePrefix + nodeId, msg);
          pushed = true;
        }
        catch (RuntimeException je) {
          logger.error(je.getMessage(), je);
          releaseException(pool, jedis);
          jedis = null;
        }
      }
      catch (JedisConnectionException je) {
        logger.warn("Can't connect to redis: " + je.getMessage());
        releaseException(pool, jedis);
        jedis = null;
      }
      finally {
        releaseNormal(pool, jedis);
      }
    }
	}
	
	/**
	 * Returns the whole feed list, newest first since addFeed pushes at the head, or null if Redis
	 * failed.
	 */
	public List<String> getFeeds(String uid){
	  Jedis jedis = null;
    List<String> result = null;
    try {
      jedis = pool.getResource();
      try {
        result = jedis.lrange("user:" + uid + ":feedqueue", 0, -1);
      }
  		catch (RuntimeException je) {
  			releaseException(pool, jedis);
  			jedis = null;
  		}
  	}
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return result;
	}
	
	public void addFeed(String uid, String msg){
	  Jedis jedis = null;
    try {		   
      jedis = pool.getResource();
      try {
        handlePush(jedis, "user:" + uid + ":feedqueue", msg);        
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
	}
	
	/**
	 * Keeps the first len entries, the newest ones: len 3 keeps indices 0 to 2. A len of 0 gives
	 * the range 0 to -1, which Redis reads as the whole list.
	 */
	public void trimFeeds(String uid, int len){
	  Jedis jedis = null;
    try {		   
      jedis = pool.getResource();
      try {
        jedis.ltrim("user:" + uid + ":feedqueue", 0, len - 1);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }  
	}
	
	/**
	 * Removes one occurrence of msg, the one nearest the head, which is the newest copy.
	 */
	public void removeFeed(String uid, String msg){
	  Jedis jedis = null;
    try {		   
      jedis = pool.getResource();
      try {
        jedis.lrem("user:" + uid + ":feedqueue", 1, msg);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }     
	}
	
	/**
	 * Caches the response under the request for metaResponseTimeout seconds.
	 */
	public void addMetaResponse(String request, String response) {
    if (metaResponsePrefix == null) {
      return;
    }
	  Jedis jedis = null;
	  try {     
      jedis = pool.getResource();
      try {
        jedis.setex(metaResponsePrefix + request, metaResponseTimeout, response);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
	}
	
	public String getMetaResponse(String request) {
    if (metaResponsePrefix == null) {
      return null;
    }
	  Jedis jedis = null;
	  try {
      jedis = pool.getResource();
      try {
        return jedis.get(metaResponsePrefix + request);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return null;	  
	}
	
	/**
	 * Keys the cached CSS by the MD5Logic hash of the URL rather than the URL itself.
	 */
	public void addCSS(String url, String css) {
	  String md5 = MD5Logic.computeMD5(url);
	  Jedis jedis = null;
    try {     
      jedis = pool.getResource();
      try {
        jedis.setex(cssPrefix + md5, cssTimeout, css);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
	}
	
	/**
	 * Returns null both on a cache miss and on a Redis failure.
	 */
	public String getCSS(String url) {
	  String md5 = MD5Logic.computeMD5(url);
    Jedis jedis = null;
    try {
      jedis = pool.getResource();
      try {
        return jedis.get(cssPrefix + md5);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return null;	  
	}
	
	/**
	 * Only the key's existence matters: the stored value is an empty string, and the mark lapses
	 * after discardTimeout seconds.
	 */
	public void addDiscardUrl(String url) {
    String md5 = MD5Logic.computeMD5(url);
    Jedis jedis = null;
    try {     
      jedis = pool.getResource();
      try {
        jedis.setex(discardPrefix + md5, discardTimeout, "");
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
	}
	
	/**
	 * A Redis failure reads as not discarded.
	 */
	public boolean isDiscarded(String url) {
	  boolean result = false;
    String md5 = MD5Logic.computeMD5(url);
    Jedis jedis = null;
    try {
      jedis = pool.getResource();
      try {
        result = jedis.exists(discardPrefix + md5);
      }
      catch (RuntimeException je) {
        releaseException(pool, jedis);
        jedis = null;
      }
    }
    catch (JedisConnectionException je) {
      releaseException(pool, jedis);
      jedis = null;
    }
    finally {
      releaseNormal(pool, jedis);
    }
    return result;   
	}
	
	private void handlePush(Jedis jedis, String key, String msg) {
		logger.debug("Pushing '" + msg + "' onto queue " + key + "...");
		jedis.lpush(key, msg);
		logger.debug("Pushed '" + msg + "' onto queue " + key + "...");
	}
	
	private void handlePushWithPriority(Jedis jedis, String key, String msg) {
    logger.debug("Pushing '" + msg + "' onto queue " + key + "...");
    jedis.rpush(key, msg);
    logger.debug("Pushed '" + msg + "' onto queue " + key + "...");
  }

	/**
	 * BRPOP yields a two-element list of key and value, or null on timeout. Any other size is
	 * thrown as a RuntimeException, which dequeue catches and logs.
	 */
	private String handlePop(Jedis jedis, String key) {    
		logger.debug("About to attempt blocking pop() call on jedis queue...");
		List<String> results = jedis.brpop(blockTimeSec, key);
		if (results != null) {
			if (results.size() != 2) {
				throw new RuntimeException("Unexpected results coming from jedis: " + results);
			}
			String value = results.get(1);
			logger.debug("Popped '" + value + "' off queue.");
			return value;
		}
		return null;
	}
	
	private void handleSet(Jedis jedis, String key, String value) {
	  logger.info("Setting key: " + key + " -> " + value);
		jedis.setex(key, expirationSec, value);
	}

	/**
	 * KEYS scans the whole keyspace for the pattern prefix*.
	 */
	private Set<String> handleKeys(Jedis jedis, String prefix) {
		return jedis.keys(prefix + "*");
	}	
}
