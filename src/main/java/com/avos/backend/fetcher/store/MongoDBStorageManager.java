/*
 * Persists raw pages and main bodies as MongoDB documents through MongoTemplate, and thumbnails as
 * GridFS files, all keyed by caller strings. Most writes are wrapped in a StoreTask and handed to
 * a fixed-size pool whose bounded queue holds maxPending tasks. When the queue is full,
 * CallerRunsPolicy runs the task on the caller's thread, so callers slow down instead of losing
 * work. storeThumbnailSync runs a task directly and reports whether it succeeded. Thumbnails that
 * fail to save are written to the error directory as files named by their key, and reads query
 * MongoDB on the caller's thread.
 */
package com.avos.backend.fetcher.store;

import com.avos.backend.domain.fetcher.MainBodyHtmlContent;
import com.avos.backend.domain.fetcher.OriginalHTMLContent;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.perf4j.StopWatch;
import org.perf4j.slf4j.Slf4JStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoDBStorageManager implements IStorageManager {

    // data type for different kinds of storage
    protected static enum DataType {CONTENT_TEXT, THUMBNAIL, MAIN_BODY};

    Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private GridFS gridFS = null;
    private MongoTemplate mongoTemplate = null;
    private boolean dedup = false;
    /**
     * The default of 10 becomes the queue capacity unless the constructor receives a value above
     * 1.
     */
    private int maxPending = 10;
    private int numThreads = 1;
    /**
     * Stays "" when the configured path exists but is not a directory, and an empty value turns
     * off the local fallback in StoreTask.run.
     */
    private String errorFilePath = "";
    public boolean isDedup() {
        return dedup;
    }

    public void setDedup(boolean dedup) {
        this.dedup = dedup;
    }

    public int getPendingThreshold() {
        return maxPending;
    }

    public String getErrorFilePath() {return errorFilePath;}

    /**
     * Rejects keys that normalize outside the directory or onto the directory itself. For example
     * "" resolves to the base and "../x" leaves it, and both throw. InvalidPathException is turned
     * into the same IOException so the caller's single catch covers every rejection.
     */
    private File errorFileFor(String key) throws IOException {
        try {
            Path base = Paths.get(errorFilePath).toAbsolutePath().normalize();
            Path path = Paths.get(errorFilePath + key).toAbsolutePath().normalize();
            if (path.startsWith(base) && !path.equals(base)) {
                return path.toFile();
            }
        }
        catch (InvalidPathException e) {
        }
        throw new IOException("path outside error directory");
    }

    private ExecutorService executor;

    private ArrayBlockingQueue<Runnable> blockingQueue;

    /**
     * Authenticates only when user is non-empty, and a refused login aborts construction with a
     * RuntimeException.
     */
    public MongoDBStorageManager(MongoTemplate template,
                                 String imageBucket, int maxPending, int numThreads,
                                 String user, String password,
                                 String errorFilePath) {
        mongoTemplate  = template;
        DB db = mongoTemplate.getDb();
        if (!user.isEmpty()) {
            boolean auth = db.authenticate(user, password.toCharArray());
            if (!auth) {
                throw new RuntimeException("mongo db authenticate failed");
            }
        }

        // A missing directory is created one level deep with mkdir, and the path is kept even if
        // that fails, so later fallback writes fail and are only logged.
        File errorFile = new File(errorFilePath);
        if (!errorFile.exists()) {
            if (!errorFile.mkdir()) {
                logger.warn("failed to create directory: " + errorFilePath);
            }

            this.errorFilePath = errorFilePath;
        }
        else {
            if (errorFile.isDirectory()) {
                this.errorFilePath = errorFilePath;
            }
            else {
                logger.warn("invalid file path(existed but not directory)");
            }
        }

        // Ensures errorFilePath + key joins as a child; for example "/tmp/err" plus "abc" gives
        // "/tmp/err/abc".
        if (!this.errorFilePath.isEmpty() && !this.errorFilePath.endsWith("/")) {
            this.errorFilePath += "/";
        }

        gridFS = new GridFS(db, imageBucket);

        // Values of 1 or less keep the default of 10, and non-positive thread counts keep 1.
        if (maxPending > 1) {
            this.maxPending = maxPending;
        }

        if (numThreads > 0) {
            this.numThreads = numThreads;
        }

        // With core and maximum sizes both equal to numThreads, the pool never grows, and the
        // one-second keep-alive does not retire core threads. getPendingRequests and logStats read
        // this queue, so they count tasks waiting to start, not running ones.
        blockingQueue = new ArrayBlockingQueue<Runnable>(this.maxPending);
        executor =
            new ThreadPoolExecutor(
                this.numThreads, this.numThreads, 1, TimeUnit.SECONDS, blockingQueue,
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * One write job. success starts true and turns false only when a save throws; only
     * storeThumbnailSync reads it.
     */
    public class StoreTask implements Runnable {
        private DataType type;
        private String key;
        /**
         * For CONTENT_TEXT this carries the md5 value (storeContent passes its key argument here).
         * Thumbnail tasks pass "".
         */
        private String suffix;
        private byte[] content;
        private String  contentType;
        private boolean forceUpdate = false;
        private boolean success;

        public StoreTask(String key, String suffix,
                         byte[] buffer, String contentTypeStr,
                         DataType type) {
            this.key = key;
            this.suffix = suffix;
            this.content = buffer;
            this.contentType = contentTypeStr;
            this.type = type;
            this.success = true;
        }

        public StoreTask(String key, String suffix,
                         byte[] buffer, String contentTypeStr,
                         DataType type, boolean update) {
            this.key = key;
            this.suffix = suffix;
            this.content = buffer;
            this.contentType = contentTypeStr;
            this.type = type;
            this.success = true;
            this.forceUpdate = update;
        }

        public boolean isSuccess() {return success;}

        /**
         * Branches on type, times the MongoDB work, writes failed thumbnails to the error
         * directory, then logs throughput.
         */
        public void run() {
            boolean localStore = false;
            StopWatch sw = new Slf4JStopWatch("mongo-store");

            // The key serves as both url and id, so saving the same url again replaces the earlier
            // document through MongoTemplate.save.
            if (DataType.CONTENT_TEXT == this.type) {
                OriginalHTMLContent rawPage = new OriginalHTMLContent();
                rawPage.setContent(this.content);
                rawPage.setContentType(this.contentType);
                rawPage.setUrl(this.key);
                rawPage.setId(this.key);
                rawPage.setMd5(this.suffix);
                rawPage.setCreateTimeAsNow();

                try {
                    mongoTemplate.save(rawPage);
                }
                catch (Exception ex) {
                    this.success = false;
                    logger.warn("exception occurred. cause: " + ex.getMessage());
                }
            }
            else if (DataType.THUMBNAIL == this.type) {
                // Looks up by filename. An existing file without forceUpdate is left alone and
                // counts as success.
                GridFSDBFile existedFiles = gridFS.findOne(this.key);
                if (null != existedFiles && !this.forceUpdate) {
                    logger.info("Thumbnail already exist. key=" + this.key);
                }
                else{
                    // if already exists, delete the old thumbnail ignoring dedup case.
                    if (null != existedFiles) {
                        gridFS.remove(existedFiles);
                    }

                    GridFSInputFile file = gridFS.createFile(this.content);
                    file.setContentType(this.contentType);
                    file.setFilename(this.key);
                    // Using the key as _id as well as filename keeps one GridFS file per key.
                    file.put("_id", this.key);

                    try {
                        file.save();
                    }
                    catch (Exception ex) {
                        // Only thumbnail failures set localStore; content and main-body failures
                        // are just logged.
                        localStore = true;
                        this.success = false;
                        logger.warn("exception occurred when saving thumbnail. cause: " + ex.getMessage());
                    }
                }
            }
            else if (DataType.MAIN_BODY == this.type) {
                MainBodyHtmlContent mainbody = new MainBodyHtmlContent();
                mainbody.setContent(this.content);
                mainbody.setUrl(this.key);
                mainbody.setId(this.key);
                mainbody.setCreateTimeAsNow();

                try {
                    mongoTemplate.save(mainbody);
                }
                catch (Exception ex) {
                    this.success = false;
                    logger.warn("exception occurred. cause: " + ex.getMessage());
                }
            }

            // Stopped before the fallback write, so the reported time covers only the MongoDB
            // step.
            sw.stop();
            if (localStore && !errorFilePath.isEmpty()) {
                try {
                    File localFile = errorFileFor(this.key);
                    try (FileOutputStream fos = new FileOutputStream(localFile)) {
                        fos.write(this.content, 0, this.content.length);
                    }
                }
                catch (IOException ioex) {
                    logger.warn("failed to write local file: " + errorFilePath + this.key + ", cause: " +
                        ioex.getMessage());
                }
            }

            // Decimal kilobytes per second: 50,000 bytes in 250 ms gives 50 / 0.25 = 200. The line
            // is logged even when an existing thumbnail was skipped.
            long elapsedMS = sw.getElapsedTime();
            double seconds = ((double)elapsedMS)/1000;
            double kbLength = ((double)this.content.length)/1000;
            double kbps = kbLength / seconds;
            logger.info("Stored content to Mongo with throughput: " + kbps + " kbytes/sec");
        }
    }

    /**
     * The url becomes the document id and key becomes its md5 field. The key is returned as soon
     * as the task is queued or run, not after a confirmed save.
     */
    @Override
    public String storeContent(String url, byte[] contentBytes, String contentType, String key) {
      if (null == mongoTemplate) {
        logger.error("!!mongoDB config is invalid!!");
        return "";
      }

      executor.execute(new StoreTask(url, key,
          contentBytes, contentType,
          DataType.CONTENT_TEXT));

      return key;
    }

  @Override
  public void storeThumbnailToLocation(byte[] contentBytes, String contentTypeStr, String bucket,
                                       String key) {
    // The bucket is ignored, and the empty suffix makes the GridFS key equal to key.
    storeThumbnail(key, contentBytes, contentTypeStr, "");
  }

  /**
   * Runs on the caller's thread, bypassing the queue. For example key "abc" with suffix "small"
   * saves as "abc-small", and a blank suffix is ignored. Returns that key when saved or already
   * present, and "" when the save threw.
   */
  @Override
    public String storeThumbnailSync(String key, byte[] buffer, String contentType, String suffix){
        if (null == this.gridFS) {
            logger.error("!!mongoDB config is invalid!!");
            return "";
        }
        String mongoKey;
        if (suffix != null && suffix.trim().length() > 0) {
            mongoKey = key + "-" + suffix;
        } else {
            mongoKey = key;
        }

        StoreTask task =  new StoreTask(mongoKey,
            "",
            buffer,
            contentType,
            DataType.THUMBNAIL);

        task.run();

        if (task.isSuccess()) {
            return mongoKey;
        }

        return "";
    }

    /**
     * Same key rule as storeThumbnailSync, but queued. The returned key may not exist yet, or ever
     * if the save fails.
     */
    @Override
    public String storeThumbnail(String key, byte[] buffer, String contentType, String suffix){
        if (null == this.gridFS) {
            logger.error("!!mongoDB config is invalid!!");
            return "";
        }
        String mongoKey;
        if (suffix != null && suffix.trim().length() > 0) {
            mongoKey = key + "-" + suffix;
        } else {
            mongoKey = key;
        }
        executor.execute(new StoreTask(mongoKey,
            "",
            buffer,
            contentType,
            DataType.THUMBNAIL));

        return mongoKey;
    }

    /**
     * The forced task replaces an existing GridFS file with the same name instead of skipping it.
     */
    @Override
    public String storeThumbnailOrUpdate(String key, byte[] buffer, String contentType, String suffix){
        if (null == this.gridFS) {
            logger.error("!!mongoDB config is invalid!!");
            return "";
        }
        String mongoKey;
        if (suffix != null && suffix.trim().length() > 0) {
            mongoKey = key + "-" + suffix;
        } else {
            mongoKey = key;
        }
        executor.execute(new StoreTask(mongoKey, "", buffer, contentType, DataType.THUMBNAIL, true));

        return mongoKey;
    }
    
    /**
     * Reports only the queue length, without running tasks.
     */
    @Override
	public void logStats(Logger logger) {
		logger.info(
				"STATS: pending Store requests: " + blockingQueue.size());
	}
    
    @Override
    public int getPendingRequests() {
    	return blockingQueue.size();
    }

    /**
     * The key itself is the locator here, so it is returned unchanged.
     */
    @Override
    public String getBaseUrl(String contentMD5) {
        return contentMD5;
    }

    /**
     * Matches by GridFS filename, which run sets to the key.
     */
    @Override
    public boolean imageExisted(String key) {
        if (null == gridFS) {
            return false;
        }

        List<GridFSDBFile> existedFiles = gridFS.find(key);

        return null != existedFiles && existedFiles.size() > 0;
    }

    /**
     * Reads the first file matching the filename into a buffer sized to its length. A read error
     * gives null, the same as a missing file.
     */
    @Override
    public byte[] loadThumbnailWithKey(String key) {
        if (null == gridFS) {
            logger.warn("gridFS is invalid.");
            return null;
        }

        List<GridFSDBFile> existedFiles = gridFS.find(key);
        if (null != existedFiles && existedFiles.size() > 0 ) {
            GridFSDBFile file = existedFiles.get(0);
            ByteArrayOutputStream os = new ByteArrayOutputStream((int)file.getLength());
            try {
                file.writeTo(os);
                return os.toByteArray();
            }
            catch (Exception ex) {
                logger.warn("exception occurred! cause: " + ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Queries the url field, which run sets equal to the id, so it finds the document
     * storeMainBody saved. A MongoException is logged and treated as absent.
     */
    @Override
    public byte[] loadMainBodyWithKey(String key) {
        // read main body from mongoDB
        if (null == mongoTemplate) {
            logger.error("!!mongoDB config is invalid!!");
            return null;
        }

        DBCollection coll = mongoTemplate.getCollection("mainBodyHtmlContent");
        BasicDBObject query = new BasicDBObject();
        query.put("url", key);
        DBObject doc = null;
        try {
            doc = coll.findOne(query);
        }
        catch (MongoException e) {
            logger.error("Load key {} from mongo Error: {}", key, e);
        }
        if (null == doc) {
            return null;
        }

        return (byte[])doc.get("content");
    }

    /**
     * The url becomes the document key, and the task is queued like the other asynchronous writes.
     */
    @Override
    public void storeMainBody(String url, byte[] cleanedMainBody, String contentType,
                              String key) {
        // store main body to mongoDB
        if (null == mongoTemplate) {
            logger.error("!!mongoDB config is invalid!!");
            return;
        }

        executor.execute(new StoreTask(url, key,
            cleanedMainBody, contentType,
            DataType.MAIN_BODY));
    }

    /**
     * Looks up by _id, which run set from the url given to storeContent.
     */
    @Override
    public byte[] loadContentWithKey(String key) {
        // read original html content from mongoDB
        if (null == mongoTemplate) {
            logger.error("!!mongoDB config is invalid!!");
            return null;
        }

        DBCollection coll = mongoTemplate.getCollection("originalHTMLContent");
        BasicDBObject query = new BasicDBObject();
        query.put("_id", key);
        DBObject doc = null;
        try {
            doc = coll.findOne(query);
        }
        catch (MongoException e) {
            logger.error("Load key {} from mongo Error: {}", key, e);
        }
        if (null == doc) {
            return null;
        }

        return (byte[])doc.get("content");
    }
}
