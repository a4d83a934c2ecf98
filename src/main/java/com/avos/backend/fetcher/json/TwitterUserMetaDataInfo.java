/*
 * Profile fields of a Twitter user, used for tweet authors and for mentions.
 */
package com.avos.backend.fetcher.json;

public class TwitterUserMetaDataInfo {
  public String name;
  public String screenName;
  public String avatar;
  public String time;
  public String description;
  public String location;
  public String url;
}
