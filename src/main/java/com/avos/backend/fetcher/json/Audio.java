package com.avos.backend.fetcher.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Immutable representation of audio data from a post.
 */
public final class Audio {
  
  public final String url;
  public final String contentType;
  
  /**
   * Create a new instance using the given URL and content type.
   */
  public Audio(String url,  String contentType) {
    this.url = url;
    this.contentType = contentType;
  }
  
  /**
   * The compact form carries only the URL under "u"; contentType is left out.
   */
  public JsonElement toCompactJson() {
    JsonObject jo = new JsonObject();
    jo.addProperty("u", url);
    return jo;
  }
}
