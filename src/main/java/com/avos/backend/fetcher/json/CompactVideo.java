package com.avos.backend.fetcher.json;

 /**
    * Represents a video - the video url and a thumbnail.
    */
   public class CompactVideo {
      //Embed url of the source video if exists
     public String u;
     /**
      * Thumbnail of the video, in compact image form.
      */
     public CompactImage i;
     
    }
