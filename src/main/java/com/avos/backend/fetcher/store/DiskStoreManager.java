/*
 * Writes user profile images and thumbnails as plain files under a store directory built from the
 * WEB_REPO_ROOT environment variable, and returns either a store-relative path or a URL formed
 * from the injected urlRoot. Caller-supplied locations pass through fileUnderRoot, which resolves
 * them against root and turns away any that normalize outside it. The interface's load, existence,
 * main-body and statistics methods return fixed empty results here.
 */
package com.avos.backend.fetcher.store;

import com.avos.backend.logic.MD5Logic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class DiskStoreManager implements IStorageManager {

  /**
   * Adds a missing trailing slash so the fixed suffix joins cleanly; for example /srv/web becomes
   * /srv/web/meiwei/static/store/.
   */
  public DiskStoreManager() {
    String repo_root = System.getenv().get("WEB_REPO_ROOT");
    if (null != repo_root && !repo_root.endsWith("/")) {
      repo_root += "/";
    }
    root = repo_root + "meiwei/static/store/";
    logger.info("use {}", root);
  }

  String root;

  static Logger logger = LoggerFactory.getLogger(DiskStoreManager.class);

  public void createBucket(String bucketName) {
    return;
  }

  /**
   * Both paths are made absolute and normalized before comparing, so ".." segments collapse first.
   * For example "../x" resolves to a sibling of the store directory, fails startsWith (which
   * compares whole name elements) and yields null with a warning. An unparsable path also falls
   * through to null.
   */
  private File fileUnderRoot(String relative) {
    try {
      Path base = Paths.get(root).toAbsolutePath().normalize();
      Path path = Paths.get(root + relative).toAbsolutePath().normalize();
      if (path.startsWith(base)) {
        return path.toFile();
      }
    } catch (InvalidPathException e) {
    }
    logger.warn("location outside store root: {}", relative);
    return null;
  }



  /**
   * The stored path returned by storeContent is dropped here.
   */
  @Override
  public void storeThumbnailToLocation(byte[] buffer, String contentTypeStr, String bucket,
      String location) {
    storeContent(buffer, contentTypeStr, bucket, location);
  }

  @Override
  public String storeContent(String bucket, byte[] content, String contentTypeStr, String location) {
    return storeContent(content, contentTypeStr, bucket, location);
  }


  /**
   * Only bucket "dragon-user-images" with type "image/jpeg" is handled, and other combinations
   * return null without writing. The file at the old location is deleted first, if it resolves
   * under root, and the bytes are then saved as profile/<md5>.jpg, so identical content always
   * maps to the same name. If the write fails, the old file is already gone and null is returned.
   */
  public String storeContent(byte[] buffer, String contentTypeStr, String bucket, String location) {

    if (bucket.equals("dragon-user-images") && contentTypeStr.equals("image/jpeg")) {
      File old_file = fileUnderRoot(location);
      if (old_file != null) {
        boolean deleted = old_file.delete();
        logger.info("delete {} {}", deleted, old_file);
      }

      String newBaseName = MD5Logic.computeMD5(buffer);
      String new_filepath = "profile/" + newBaseName + ".jpg";

      File new_file = new File(root + new_filepath);
      logger.info("save {}", new_file);
      // Creates the profile directory on first use.
      new_file.getParentFile().mkdirs();
      FileOutputStream os = null;
      try {
        os = new FileOutputStream(new_file);
        os.write(buffer);
      } catch (IOException e) {
        return null;
      } finally {
        IOUtils.closeQuietly(os);
      }
      return new_filepath;
    }

    return null;
  }

  @Override
  public String storeThumbnailSync(String location, byte[] buffer, String contentTypeStr, String suffix) {
    return storeThumbnail(location, buffer, contentTypeStr, suffix);
  }

  @Override
  public String storeThumbnailOrUpdate(String location, byte[] buffer, String contentTypeStr,
      String suffix) {
    return storeThumbnail(location, buffer, contentTypeStr, suffix);
  }

  /**
   * The suffix is joined with a dash only to the file name; for example location "a/b.jpg" with
   * suffix "s" writes "a/b.jpg-s". The returned URL is urlRoot + location without the suffix. A
   * location outside root skips the write but still returns that URL. An I/O failure returns null.
   */
  @Override
  public String storeThumbnail(String location, byte[] buffer, String contentTypeStr, String suffix) {

    String dash_suffix = "";
    if (suffix != null) {
      dash_suffix = "-" + suffix;
    }
    File file = fileUnderRoot(location + dash_suffix);
    if (file == null) {
      return urlRoot + location;
    }
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(file);
      os.write(buffer);
    } catch (IOException e) {
      return null;
    } finally {
      IOUtils.closeQuietly(os);
    }
    logger.info("storeContent {} {} --> {}", contentTypeStr, suffix, file);
    return urlRoot + location;
  }

  @Override
  public void logStats(Logger logger) {


  }

  @Override
  public int getPendingRequests() {
    return 0;
  }

  @Override
  public String getBaseUrl(String location) {
    logger.info("getBaseUrl");
    return urlRoot + location;
  }

  @Override
  public void storeMainBody(String location, byte[] cleanedMainBody, String contentTypeStr, String key) {

  }

  @Override
  public boolean imageExisted(String key) {
    return false;
  }

  @Override
  public byte[] loadContentWithKey(String key) {
    return null;
  }

  @Override
  public byte[] loadThumbnailWithKey(String key) {
    return null;
  }

  @Override
  public byte[] loadMainBodyWithKey(String key) {
    return null;
  }

  @Value("$fetcher{disk.store.urlroot}")
  String urlRoot;

}
