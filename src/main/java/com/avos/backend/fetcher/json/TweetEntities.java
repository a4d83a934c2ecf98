/*
 * Entities of a tweet: hashtags, mentioned users and media as strings.
 */
package com.avos.backend.fetcher.json;

import java.util.List;

public class TweetEntities {
  public List<String> hashTags;
  public List<TwitterUserMetaDataInfo> userMentions;
  public List<String> medias;
}
