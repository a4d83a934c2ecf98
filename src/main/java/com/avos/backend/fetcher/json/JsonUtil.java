/*
 * Reads a string property leniently: a null object gives an empty string, and a missing or
 * JSON-null property gives null.
 */
package com.avos.backend.fetcher.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtil {
  public static String safeStringGet(JsonObject jo, String propertyName) {
    if( null == jo){
      return "";
    }
    JsonElement el = jo.get(propertyName);
    if (el == null || el.isJsonNull()) {
      return null;
    }
    return el.getAsString();
  }
}
