package com.avos.backend.fetcher;

/**
 * Indicates when a screenshot should be generated.
 */
public enum ScreenshotPolicy {
  /** Never generate a screenshot */
  NEVER,

  /** Generate screenshot if there are no photos or videos */
  IF_NO_IMAGES_OR_VIDEO,
  
  /** Generate screenshot if there are no videos -- photos are ok */
  IF_NO_VIDEO,
  
  /**
   * Generate screenshot if there are no photos, or on the home page
   */
  IF_NO_IMAGES_OR_HOMEPAGE,
  
  /** Always generate a screenshot */
  ALWAYS
};
