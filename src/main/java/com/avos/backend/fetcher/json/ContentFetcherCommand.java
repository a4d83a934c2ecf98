/*
 * Gson-mapped envelope for fetcher commands, where the non-null field names the command kind:
 * crop, thumbnail, screenshot, stack covershot, extraction or save content. isCommand is a cheap
 * brace check done before parseCommand maps JSON keys onto the snake-case fields, and toString
 * describes whichever command is set.
 */
package com.avos.backend.fetcher.json;

import com.google.gson.Gson;

public class ContentFetcherCommand {
  public static class CropCommand {
    public String user_id;
    public String image_url;
    public String s3_target_bucket;
    public String s3_target_key;
    public CropCoordinates crop;
    
    public String toString() {
      return "CropCommand: " + "(user " + user_id + ") '" + image_url + "' -> '" + s3_target_bucket + " " + s3_target_key + "' [" + crop + "]";
    }
  }
  
  /**
   * Crop rectangle in ints; toString prints it as x,y,w,h, for example 10,20,300,200.
   */
  public static class CropCoordinates {
    public int x;
    public int y;
    public int w;
    public int h;
    
    public String toString() {
      return x + "," + y + "," + w + "," + h;
    }
  }
  
  public static class ScreenshotCommand {
    public String url;
    
    public String toString() {
      return "ScreenshotCommand: " + url;
    }
  }
  
  public static class StackCovershotCommand {
    public String url;
    
    public String toString() {
      return "StackCovershotCommand: " + url;
    }
  }
  
  public static class ThumbnailCommand {
    public String image_url;
    
    public String toString() {
      return "ThumbnailCommand: " + image_url;
    }
  }
  
  public static class ExtractionCommand {
    public String url;
    
    public String toString() {
      return "ExtractionCommand: " + url;
    }
  }
  
  /**
   * Gson matches the field name save_content_command and not this class name, so renaming the
   * class leaves the JSON format unchanged.
   */
  public static class SaveContentCommnd {
    public String url;
    public String jsonContent;
    
    public String toString() {
      return "SaveContentCommand: " + url + " " + jsonContent;
    }
  }
  
  public CropCommand crop_command;
  public ThumbnailCommand thumbnail_command;
  public ScreenshotCommand screenshot_command;
  public StackCovershotCommand stackCovershot_command;
  public ExtractionCommand extraction_command;
  public SaveContentCommnd save_content_command;
  
  /**
   * Tests the fields in declaration order and describes the first one that is set; if none is set
   * it throws, so printing an empty command fails.
   */
  public String toString() {
    if (crop_command != null) {
      return crop_command.toString();
    } else if (thumbnail_command != null) {
      return thumbnail_command.toString();
    } else if (screenshot_command != null) {
      return screenshot_command.toString();
    } else if (stackCovershot_command != null) {
      return stackCovershot_command.toString();
    } else if (extraction_command != null) {
      return extraction_command.toString();
    } else if (save_content_command != null) {
      return save_content_command.toString();
    } else {
      throw new RuntimeException("Unexpected command type!");
    }
  }
  
  /**
   * Checks whether the message looks like a command.
   * @param msg
   * @return true if the message is wrapped in curly brackets
   */
  public static boolean isCommand(String msg) {
    // Checks only the first and last characters, so an empty string is rejected while {not json}
    // passes.
    return msg.startsWith("{") && msg.endsWith("}");
  }
  
  /**
   * Builds a new Gson on each call; keys that match no field are ignored and absent ones stay
   * null, so JSON with no known key gives an object whose toString throws.
   */
  public static ContentFetcherCommand parseCommand(String msg) {
    Gson gson = new Gson();
    return gson.fromJson(msg, ContentFetcherCommand.class);
  }
  
  /**
   * Demo that prints a stack covershot command, its JSON and its parsed form, then runs the same
   * round trip for an extraction command.
   */
  public static void main(String[] args) {
    StackCovershotCommand scc = new StackCovershotCommand();
    scc.url = "http://stacks.example/stacks/123faewre";
    System.out.println(scc.toString());
    ContentFetcherCommand command = new ContentFetcherCommand();
    command.stackCovershot_command = scc;
    Gson gson = new Gson();
    String commandJson = gson.toJson(command);
    
    ContentFetcherCommand extraction = new ContentFetcherCommand();
    extraction.extraction_command = new ExtractionCommand();
    extraction.extraction_command.url = "http://www.36kr.com/p/153012.html";
    System.out.println(commandJson);
    System.out.println(ContentFetcherCommand.parseCommand(commandJson));
    System.out.println(gson.toJson(extraction));
    System.out.println(ContentFetcherCommand.parseCommand(gson.toJson(extraction)));
  }
}
