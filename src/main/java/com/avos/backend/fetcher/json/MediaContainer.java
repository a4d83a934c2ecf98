package com.avos.backend.fetcher.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A container object that stores all fetched content items -- videos,
 * images, audio and metadata.
 */
public class MediaContainer {

  public static final String FIELD_NAME_IMAGE = "images";
  public static final String FIELD_NAME_VIDEO = "video";
  public static final String FIELD_NAME_RELIMAGE = "relImages";
  public static final String FIELD_NAME_AUDIO = "audio";
  public static final String FIELD_NAME_META = "meta";

  /**
   * Short keys for compact JSON. Video also nests its thumbnail under "i", so keep these in step
   * with Video.toCompactJson.
   */
  public static final String FIELD_NAME_COMPACT_IMAGE = "i";
  public static final String FIELD_NAME_COMPACT_VIDEO = "v";
  public static final String FIELD_NAME_COMPACT_RELIMAGE = "ri";
  public static final String FIELD_NAME_COMPACT_AUDIO = "a";
  public static final String FIELD_NAME_COMPACT_META = "m";

  /**
   * The archived HTML size counts toward getTotalSize.
   */
  private String htmlS3Url;
  private int htmlS3ContentLength;

  /**
   * The getters return these lists directly; callers add items to them.
   */
  private List<Video> videos = new ArrayList<Video>();
  private List<Image> images = new ArrayList<Image>();
  private List<Image> relImages = new ArrayList<Image>();
  private List<Audio> audios = new ArrayList<Audio>();
  private MetaDataInfo metaData;

  public void setArchivedHtmlInfo(String s3Url, int contentLength) {
    htmlS3Url = s3Url;
    htmlS3ContentLength = contentLength;
  }

  /**
   * Adds archived HTML, video thumbnails and image copies. Related images and audio are not
   * counted. HTML 2000 plus copies 500 and 300 gives 2800.
   */
  public int getTotalSize() {
    int total = htmlS3ContentLength;
    for (Video v : videos) {
      total += v.getTotalSize();
    }
    for (Image im : images) {
      total += im.getTotalSize();
    }
    return total;
  }

  public int getNumImages() {
    return images.size();
  }

  public int getNumVideos() {
    return videos.size();
  }

  public List<Video> getVideos() {
    return videos;
  }

  public List<Image> getImages() {
    return images;
  }

  public List<Image> getRelatedImages() {
    return relImages;
  }

  public List<Audio> getAudios() {
    return audios;
  }
  
  public void setMetaData(MetaDataInfo metaData) {
    this.metaData = metaData;
  }
  
  public MetaDataInfo getMetaData() {
    return metaData;
  }

  /**
   * Return a compact JSON version of this media container that uses short
   * field names (see {@link #toFullJson()} for the full form).
   */
  public String toCompactJson() {
    Gson gson = buildGson(true);
    return gson.toJson(this);
  }

  /**
   * Return a JSON representation of the media content container in which all
   * fields are serialized in full form.
   */
  public String toFullJson() {
    // Without the compact adapter, Gson writes the Java field names (videos, images, relImages,
    // audios, metaData, htmlS3Url, htmlS3ContentLength) as keys.
    Gson gson = buildGson(false);
    return gson.toJson(this);
  }

  /**
   * Build a GSON instance either for compact serialization of the media (as
   * implemented in {@link #toCompactJson()} or for the full serialization.
   */
  private static Gson buildGson(boolean compact) {
    GsonBuilder builder = new GsonBuilder();
    if (compact) {
      builder.registerTypeAdapter(MediaContainer.class,
          new MediaContainerCompactSerializer());
    }
    // HTML escaping is off in both forms, so URL characters such as "&" and "=" are written
    // literally.
    return builder.disableHtmlEscaping().create();
  }

  /**
   * A GSON serializer that serializes the MediaContainer into its
   * compact representation. We manually build up the JSON
   * object in this class using simple field names.
   */
  private static class MediaContainerCompactSerializer implements
      JsonSerializer<MediaContainer> {

    @Override
    public JsonElement serialize(MediaContainer src, Type typeOfSrc,
        JsonSerializationContext context) {
      // The compact form never writes htmlS3Url or htmlS3ContentLength.
      JsonObject jo = new JsonObject();

      // Videos (empty list add nothing to save space)
      if (!src.getVideos().isEmpty()) {
        JsonArray videosArray = new JsonArray();
        for (Video v : src.getVideos()) {
          videosArray.add(v.toCompactJson());
        }
        jo.add(FIELD_NAME_COMPACT_VIDEO, videosArray);
      }

      // Images (empty list add nothing to save space)
      if (!src.getImages().isEmpty()) {
        JsonArray imagesArray = new JsonArray();
        for (Image im : src.getImages()) {
          imagesArray.add(im.toCompactJson());
        }
        jo.add(FIELD_NAME_COMPACT_IMAGE, imagesArray);
      }
      
      // Related Images (empty list add nothing to save space)
      if (!src.getRelatedImages().isEmpty()) {
        JsonArray imagesArray = new JsonArray();
        for (Image im : src.getRelatedImages()) {
          imagesArray.add(im.toCompactJson());
        }
        jo.add(FIELD_NAME_COMPACT_RELIMAGE, imagesArray);
      }
      
      // Audios (empty list add nothing to save space)
      if (!src.getAudios().isEmpty()) {
        JsonArray audioArray = new JsonArray();
        for (Audio aud : src.getAudios()) {
          audioArray.add(aud.toCompactJson());
        }
        jo.add(FIELD_NAME_COMPACT_AUDIO, audioArray);
      }
      
      // metadata is added in full form
      if (src.getMetaData() != null) {
        // Metadata goes through its own Gson, not this context, so its entries keep their full
        // keys.
        jo.add(FIELD_NAME_COMPACT_META, src.getMetaData().toFullJson());
      }
      return jo;
    }
  }

}
