/*
 * Fixed set of rate-limited operations, each carrying the Redis hash key its counters are stored
 * under.
 */
package com.avos.backend.ratelimit.impl;

/**
 * Register limited component here
 *  
 **/
public enum LimitedOperation {
  
  EMAIL_SEND("email:send:rate"),SEARCH_COMMIT("search:commit:rate"), SEARCH_BEST("search:best"), IMAGE_CROP("image:crop");
  
  private String id;
  
  LimitedOperation(String id){
    this.id = id;
  }
  
  public String getId(){
    return id;
  }

}
