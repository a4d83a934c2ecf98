/*
 * Builds on the MongoDB store so that storeThumbnail, storeThumbnailToLocation and storeContent
 * drop requests instead of queueing them once the parent's queue already holds pendingThreshold
 * tasks. The threshold is copied from the parent's effective capacity, so dropping starts when the
 * queue is full, before CallerRunsPolicy would run work on the caller. The check and the submit
 * are separate steps, so concurrent callers can still pass together and reach that policy. The
 * other methods are inherited unchanged.
 */
package com.avos.backend.fetcher.store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class RateLimitMongoDBStorage extends MongoDBStorageManager {
	Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	private int pendingThreshold = 10;
	public RateLimitMongoDBStorage(MongoTemplate template,
                                 String imageBucket, int maxPending, int numThreads,
                                 String user, String password,
                                 String errorFilePath) {
		super(template, imageBucket, maxPending, numThreads, user, password, errorFilePath);
        // Uses the parent's value after its validation, for example 10 when maxPending was 1 or
        // less.
        pendingThreshold = getPendingThreshold();
	}

  /**
   * Returns "", the same value the parent uses for invalid configuration, when the request is
   * dropped.
   */
  @Override
  public String storeThumbnail(String key, byte[] buffer, String contentType, String suffix) {
    if (getPendingRequests() >= pendingThreshold) {
      logger.info("discard store request because pending threshold");
      return "";
    }
    return super.storeThumbnail(key, buffer, contentType, suffix);
  }

  /**
   * The parent method calls storeThumbnail, which resolves to the override above, so the threshold
   * is checked twice on this path.
   */
  @Override
  public void storeThumbnailToLocation(byte[] contentBytes, String contentTypeStr,
                                       String bucket, String key) {
    if (getPendingRequests() >= pendingThreshold) {
      logger.info("discard store request because pending threshold");
      return;
    }
    super.storeThumbnailToLocation(contentBytes, contentTypeStr, bucket, key);
  }
  
  /**
   * A dropped request returns "" and nothing is stored.
   */
  @Override
    public String storeContent(String url, byte[] contentBytes, String contentType, String key) {
    
		if (getPendingRequests() >= pendingThreshold) {
			logger.info("discard store request because pending threshold");
	      return "";
		}

		return super.storeContent(url, contentBytes, contentType, key);
	}


}
