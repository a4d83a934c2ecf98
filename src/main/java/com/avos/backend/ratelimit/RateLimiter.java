package com.avos.backend.ratelimit;

/**
 * Basic rate limit interface.
 * 
 * Counter ops:
 * 
 * 1. shouldAllow : check if can increase counter by one
 *  
 * 2. increment : increase counter by one 
 * 
 * 3. getCurrentCount: get current count value
 * 
 * Timer ops:
 * 
 * 1. setRateLimitTTL : set time to live on limited operation, used by periodical period auto reset
 * 
 **/
public interface RateLimiter<O,F>{

  /**
   * Increment counter by one.
   * 
   * @param operation Limited operation
   * @param field The node/user/?? id
   * @return Current value
   */
  public long increment(O operation, F field);
  
  /**
   * Check if the current counter value is allowed
   * 
   * @param operation Limited operation
   * @param field The node/user/?? id
   * @param max max count
   * @return If counter value is not greater than max, return true
   */
  public boolean shouldAllow(O operation, F field, long max);
  
  /**
   * Set time to live for limit operation, this is used time period auto reset.
   * 
   * @param operation Limited operation
   * @return Return true if ttl was set, or else have set before, return false.
   */
  public boolean setRateLimitTTL(O operation, int ttl);
  
  /**
   * Get counter value of the specified field
   * 
   * @param operation Limited operation
   * @param field The node/user/?? id
   * @return Current value
   */
  public long getCurrentCount(O operation, F field);
  
  /**
   * Clear field to 0
   * 
   * @param operation Limited operation
   * @param field The node/user/?? id
   */
  public void clearFeild(O operation, F field);
  
}
