/*
 * Contract shared by the disk and MongoDB stores for saving and reading crawled page content,
 * thumbnails and main bodies by key. It also reports the count of queued store requests and logs
 * statistics, which only asynchronous backends fill with real numbers.
 */
package com.avos.backend.fetcher.store;

import org.slf4j.Logger;

public interface IStorageManager {
	
	public void logStats(Logger logger);

  int getPendingRequests();

  public String getBaseUrl(String contentMD5);

  public void storeThumbnailToLocation(byte[] contentBytes,
                                       String contentTypeStr,
                                       String bucket, String key);
  public String storeContent(String store_content_bucket, byte[] contentBytes,
                             String content_type, String key);
  public String storeThumbnail(String key, byte[] buf, String contentType, String suffix);

  public String storeThumbnailOrUpdate(String key, byte[] buf, String contentType, String suffix);

  public String storeThumbnailSync(String key, byte[] buf, String contentType, String suffix);

  void storeMainBody(String location, byte[] cleanedMainBody, String contentType, String key);

  boolean imageExisted(String key);

  byte[] loadThumbnailWithKey(String key);

  byte[] loadMainBodyWithKey(String key);

  byte[] loadContentWithKey(String key);
}
