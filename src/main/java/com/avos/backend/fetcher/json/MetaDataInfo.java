/*
 * Metadata kept as a string-keyed map of arbitrary objects, which Gson turns into a JSON tree. The
 * has* checks cast known entries to their expected types and report whether follow-up fetching is
 * needed.
 */
package com.avos.backend.fetcher.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;

public class MetaDataInfo extends HashMap<String, Object> {

  public JsonElement toFullJson() {
    Gson gson = buildGson();
    return gson.toJsonTree(this);
  }

  private Gson buildGson() {
    GsonBuilder builder = new GsonBuilder();
    return builder.create();
  }
  
  public boolean hasLinkToFollow() {
    // The cast throws ClassCastException if the entry holds another type; a missing entry, or a
    // null or empty url, yields false.
    RefLink reflink = (RefLink) this.get(MetaDataConstants.REF_LINK);
    return reflink != null && reflink.url != null && !reflink.url.isEmpty();
  }
  
  public boolean hasMediasToFetch() {
    TwitterTweetMetaDataInfo tweet = (TwitterTweetMetaDataInfo)this.get(MetaDataConstants.TWITTER_TWEET);
    return tweet != null && tweet.entities != null &&
        tweet.entities.medias != null && !tweet.entities.medias.isEmpty();
  }
  
  public boolean hasImagesToFetch() {
    // Either list being non-empty is enough; both casts are unchecked.
    List<String> wikiImages = (List<String>)get(MetaDataConstants.WIKI_IMAGES);
    List<String> images = (List<String>)get(MetaDataConstants.IMAGES);
    return (wikiImages != null && ! wikiImages.isEmpty()) ||
        (images != null && !images.isEmpty());
  }
}
