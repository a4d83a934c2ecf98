package com.avos.backend.fetcher;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for content fetching requests.
 */
public abstract class FetchItem  {
  
  protected static Logger logger  = LoggerFactory.getLogger(FetchItem.class.getName());
  
  protected final String queueID;
  protected final String fetchUrl;
  protected final URI fetchURI;
  /**
   * Volatile so that a finished flag set by one thread is seen by other threads calling
   * isFinished.
   */
  protected volatile boolean   finished;
  
  public boolean isFinished() {
    return finished;
  }
  
  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   * For items not tied to a URL, such as commands. Both fetchUrl and fetchURI stay null, so
   * callers must not assume a URI exists.
   */
  protected FetchItem(String queueID) {
    this.queueID = queueID;
    this.fetchUrl = null;
    this.fetchURI = null;
  }

  public FetchItem(String queueID, String fetchUrl, URI fetchURI) {
    this.queueID = queueID;
    this.fetchUrl = fetchUrl;
    this.fetchURI = fetchURI;
  }
  
  /**
   * Initialize an instance using given URL. Note that this method is meant to be called
   * by subclasses only (and therefore is protected).
   * 
   * @param url URL for this Job
   * @param byIP if true then the resolved IP address is used as the host in the queue ID;
   *          otherwise the lower-cased host name is used.
   * @throws FetchRequestRejectionException when a malformed URL is passed or its host
   *          cannot be resolved.
   */
  protected FetchItem(String url, boolean byIP) throws FetchRequestRejectionException {
    this.fetchUrl = url;

    try {
      fetchURI = new URI(fetchUrl);
    } catch (URISyntaxException e) {
      throw new FetchRequestRejectionException(e);
    }

    // A relative reference such as "example.com/a" parses without error but has no scheme, so it
    // is rejected here.
    if (fetchURI.getScheme() == null) {
      throw new FetchRequestRejectionException("url has no scheme: " + url);
    }
    if (fetchURI.getHost() == null) {
      throw new FetchRequestRejectionException("url has no host: " + url);
    }
    String proto = fetchURI.getScheme().toLowerCase();
    String host;
    if (byIP) {
      try {
        // This DNS lookup blocks inside the constructor. A lookup failure rejects the item rather
        // than queueing it.
        InetAddress addr = InetAddress.getByName(fetchURI.getHost());
        host = addr.getHostAddress();
      } catch (UnknownHostException e) {
        throw new FetchRequestRejectionException("Unable to resolve: "
            + fetchURI.getHost() + ", skipping.");
      }
    } else {
      host = fetchURI.getHost();
      if (host == null) {
        throw new FetchRequestRejectionException("Unknown host for url: "
            + url + ", skipping.");
      }
      host = host.toLowerCase();
    }
    this.queueID = proto + "://" + host;
  }

  /**
   * Get the ID of the queue this item belongs to.
   */
  public String getQueueID() {
    return queueID;
  }
  
  /**
   * Get the URL to fetch.
   */
  public URI getFetchURI() {
    return fetchURI;
  }
  
  public String getFetchUrl() {
    return fetchUrl;
  }
}
