/*
 * Link preview data: target URL, title, description, images and one video.
 */
package com.avos.backend.fetcher.json;

import java.util.List;

public class RefLink {
  public String url;
  public String title;
  public String description;
  public List<CompactImage> images;
  public CompactVideo video;
}
