/*
 * One tweet's text, time, ID, author and entities, cast from the TWITTER_TWEET entry.
 */
package com.avos.backend.fetcher.json;

public class TwitterTweetMetaDataInfo {
  public String text;
  public String createdAt;
  public String tweetID;
  public TwitterUserMetaDataInfo user;
  public TweetEntities entities;
  
}
