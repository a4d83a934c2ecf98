/*
 * Wraps a memcached client so that a missing client or a client exception never reaches the
 * caller: get then returns null, set does nothing, and the error is only logged. Each stored value
 * expires after expiredTime seconds, which defaults to one hour.
 */
package com.avos.backend.memcached;

import net.spy.memcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcachedStore {
	private static final Logger logger = LoggerFactory
			.getLogger(MemcachedClient.class);

	MemcachedClient memcachedClient = null;

	int expiredTime = 3600;

	public MemcachedClient getMemcachedClient() {
		return memcachedClient;
	}

	public void setMemcachedClient(MemcachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	public int getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(int expiredTime) {
		this.expiredTime = expiredTime;
	}

	public Object get(String key) {
		Object ret = null;
		if (null != memcachedClient) {
			try {
				logger.debug("Get Message from key {}", key);
				ret = memcachedClient.get(key);
			} catch (Exception ex) {
				logger.error("Get key {} from memcached error, exception: {}",
						key, ex);
			}
		}

		// Null here means no client, a missing key or a failed read, and callers cannot tell these
		// apart.
		return ret;
	}

	public void set(String key, Object value) {
		if (null != memcachedClient) {
			try {
				logger.debug("Save msg into memcache with key {}", key);
				checkExpiredTime();
				memcachedClient.set(key, expiredTime, value);
			} catch (Exception e) {
				logger.error(
						"Save msg into memcache with key {} occurs error {}",
						key, e);
			}
		}
	}

	private void checkExpiredTime() {
		// Values of 60 or less are overwritten with 3600 in the field itself, so after
		// setExpiredTime(30) the next set stores for an hour and getExpiredTime then returns 3600.
		if (expiredTime <= 60) {
			expiredTime = 3600;
		}
	}
}
