/*
 * Plain holder for an Instagram user's profile fields, with snake-case field names.
 */
package com.avos.backend.fetcher.json;

public class InstagramUserInfo {
  public String username;
  public String website;
  public String bio;
  public String profile_picture;
  public String full_name;
}
