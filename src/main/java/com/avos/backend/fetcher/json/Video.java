package com.avos.backend.fetcher.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Immutable representation of a video from a  post.
 */
public final class Video {
  
  public final String embedUrl;
  /**
   * May be null. getTotalSize then returns 0 and the compact form omits "i".
   */
  public final Image thumb;
  
  /**
   * Create a new instance using the given URL as the embeddable video
   * URL.
   */
  public Video(String embedUrl, Image thumb) {
    this.embedUrl = embedUrl;
    this.thumb = thumb;
  }

  
  /**
   * Get the full size of data associated with the video -- currently just the size
   * of the {@link #thumb} image.
   */
  public int getTotalSize() {
    if (thumb != null) {
      return thumb.getTotalSize();
    } else {
      return 0;
    }
  }
  
  public JsonElement toCompactJson() {
    JsonObject jo = new JsonObject();
    jo.addProperty("u", embedUrl);
    if (thumb != null) {
      // Same "i" key as the image list in MediaContainer's compact form, but here it holds a
      // single object, not an array.
      jo.add(MediaContainer.FIELD_NAME_COMPACT_IMAGE, thumb.toCompactJson());
    }
    return jo;
  }
}
