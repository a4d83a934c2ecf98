/*
 * Key names for entries in the metadata map, covering tweets, reference links, wiki data, counts,
 * places, ratings and user info. MetaDataInfo looks up REF_LINK, TWITTER_TWEET, WIKI_IMAGES and
 * IMAGES with these keys. The same strings become JSON property names when the map is serialized.
 */
package com.avos.backend.fetcher.json;

public class MetaDataConstants {

  public static final String TWITTER_TWEET = "twitterTweet";
  public static final String TWITTER_RETWEET = "twitterReTweet";
  /**
   * The value under this key is cast to RefLink by MetaDataInfo.hasLinkToFollow.
   */
  public static final String REF_LINK = "reflink";
  public static final String WIKI_IMAGES = "wikiImages";
  public static final String EMBEDDED_ITEM_COUNT = "embeddedItemCount";
  public static final String VIEW_COUNT = "viewCount";
  public static final String LIKE_COUNT = "likeCount";
  public static final String DISLIKE_COUNT = "dislikeCount";
  public static final String AVATAR = "avatar";
  public static final String TIME = "time";
  /**
   * The constant is named HANDLER, but its key string is handle.
   */
  public static final String HANDLER = "handle";
  public static final String COMMENT_COUNT = "commentCount";
  public static final String DESC = "desc";
  public static final String PHOTO_COUNT = "photoCount";
  public static final String FAV_COUNT = "favCount";
  public static final String GEO_DESCRIPTION = "geoDescription";
  public static final String TITLE = "title";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String PRICE = "price";
  public static final String RATING = "rating";
  public static final String PRO_IMAGE_SRC = "proImageSrc";
  public static final String PLAYLIST_COUNT = "playlistCount";
  public static final String SOURCE = "source";
  public static final String TOP_COMMENTS = "topComments";
  public static final String TWITTER_USER = "twitterUser";
  public static final String INSTAGRAM_USER_INFO = "instagramUserInfo";
  public static final String WIKI_INFOBOX = "wikiInfoBox";
  public static final String WIKI_CONTENT = "wikiContent";
  public static final String WIKI_TOC = "wikiTableOfContent";
  /**
   * Same string as MediaContainer.FIELD_NAME_IMAGE, but here it is a key inside the metadata map.
   */
  public static final String IMAGES = "images";

}
