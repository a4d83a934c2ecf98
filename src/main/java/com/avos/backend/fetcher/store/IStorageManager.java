package com.avos.backend.fetcher.store;

import org.slf4j.Logger;

public interface IStorageManager {
	
	public void logStats(Logger logger);

  int getPendingRequests();

  public String getBaseUrl(String contentBucket2);

  public void storeThumbnailToLocation(byte[] scratch,
                                       String string,
                                       String _store_content_bucket, String key);
  public String storeContent(String store_content_bucket, byte[] contentBytes,
                             String content_type, String items);
  public String storeThumbnail(String bucket_name, byte[] buf, String string, String md5);

  public String storeThumbnailOrUpdate(String bucket_name, byte[] buf, String string, String md5);

  public String storeThumbnailSync(String bucket_name, byte[] buf, String string, String md5);

  void storeMainBody(String location, byte[] cleanedMainBody, String string, String key);

  boolean imageExisted(String key);

  byte[] loadThumbnailWithKey(String key);

  byte[] loadMainBodyWithKey(String key);

  byte[] loadContentWithKey(String key);
}
