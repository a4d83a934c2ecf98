package com.avos.backend.fetcher.json;

/**
 * Metadata describing a stored copy of an original image (may be cropped,
 * resized, or both). The original image is stored in the {@link Image} class.
 */
public class StoredImage {
  /**
   * Only size has a getter. The other fields still appear in MediaContainer's full JSON, which
   * Gson builds by reflection.
   */
  private final String suffix;
  private final String contentType;
  private final int width;
  private final int height;
  /**
   * Summed into Image.getTotalSize and from there into MediaContainer.getTotalSize.
   */
  private final int size;

  public StoredImage(String suffix, String contentType, int width, int height,
      int size) {
    super();
    this.suffix = suffix;
    this.contentType = contentType;
    this.width = width;
    this.height = height;
    this.size = size;
  }

  public int getSize() {
    return size;
  }

}
