/*
 * Checked exception that the FetchItem constructors throw when a URL is malformed or cannot be
 * resolved.
 */
package com.avos.backend.fetcher;

public class FetchRequestRejectionException extends Exception {
  
  public FetchRequestRejectionException(String message) {
    super(message);
  }
  
  public FetchRequestRejectionException(Exception e) {
    super(e);
  }
}
