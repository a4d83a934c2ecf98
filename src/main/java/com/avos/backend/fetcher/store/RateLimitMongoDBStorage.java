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
        pendingThreshold = getPendingThreshold();
	}

  @Override
  public String storeThumbnail(String bucket_name, byte[] buf, String string, String suffix) {
    if (getPendingRequests() >= pendingThreshold) {
      logger.info("discard store request because pending threshold");
      return "";
    }
    return super.storeThumbnail(bucket_name, buf, string, suffix);
  }

  @Override
  public void storeThumbnailToLocation(byte[] scratch, String string,
                                       String _store_content_bucket, String key) {
    if (getPendingRequests() >= pendingThreshold) {
      logger.info("discard store request because pending threshold");
      return;
    }
    super.storeThumbnailToLocation(scratch, string, _store_content_bucket, key);
  }
  
  @Override
    public String storeContent(String url, byte[] contentBytes, String contentType, String key) {
    
		if (getPendingRequests() >= pendingThreshold) {
			logger.info("discard store request because pending threshold");
	      return "";
		}

		return super.storeContent(url, contentBytes, contentType, key);
	}


}
