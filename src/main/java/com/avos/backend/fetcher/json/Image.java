package com.avos.backend.fetcher.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an image from a post. It includes details of all
 * stored copies of the original image. These copies may be different sizes than
 * the original or be cropped in various ways.
 */
public class Image {
  private final String url;
  private final String contentType;
  private final int width;
  private final int height;
  private final String baseS3Url;
  /**
   * This list is handed out by getStoredImages and filled by callers. getTotalSize sums whatever
   * copies are present.
   */
  private final List<StoredImage> storedImages;

  /**
   * Create a new instance with the given width, height and S3 location. The
   * image size list is initialized as an empty list; values may be added via
   * {@link #getStoredImages()}).
   */
  public Image(String url, String contentType, int width, int height,
      String baseS3Url) {
    this.url = url;
    this.contentType = contentType;
    this.width = width;
    this.height = height;
    this.baseS3Url = baseS3Url;
    this.storedImages = new ArrayList<StoredImage>();
  }

  /**
   * Get a list of all stored copies (of different sizes and shapes than the
   * original) of the image. Values may be added to the list to add more
   * sizes.
   */
  public List<StoredImage> getStoredImages() {
    return storedImages;
  }

  /**
   * Get the base S3 URL for this image.
   */
  public String getBaseS3Url() {
    return baseS3Url;
  }

  /**
   * Get the original URL of the image.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Get the total size of all stored copies.
   */
  public int getTotalSize() {
    // Counts stored copies only, not the original. Copies of 1000 and 2500 give 3500. The int sum
    // overflows past Integer.MAX_VALUE.
    int total = 0;
    for (StoredImage storedImage : storedImages) {
      total += storedImage.getSize();
    }
    return total;
  }

  public JsonElement toCompactJson() {
    JsonObject jo = new JsonObject();
    // The compact form points at the S3 location, not the original url. It omits contentType and
    // stored copies.
    jo.addProperty("u", baseS3Url);
    jo.addProperty("w", width);
    jo.addProperty("h", height);
    return jo;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
