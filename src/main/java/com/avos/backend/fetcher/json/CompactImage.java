/*
 * Image record with short field names whose url, height and width are all strings. It serializes
 * itself to JSON with HTML escaping turned off.
 */
package com.avos.backend.fetcher.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public  class CompactImage {
    //url
    public String u;
    //height
    public String h;
    //width
    public String w;
    
    public String toJson(){ 
      Gson gson = buildGson();
      return gson.toJson(this);
    }

    private static Gson buildGson() {
      GsonBuilder builder = new GsonBuilder();
      return builder.disableHtmlEscaping().create(); 
    }
  }
