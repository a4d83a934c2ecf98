/*
 * Plain data holder for one user comment: author details, text and creation time.
 */
package com.avos.backend.fetcher.json;

public class Comment {
  public String username;
  public String userId;
  public String userProfilePicture;
  public String text;
  public String createdTime;
}
