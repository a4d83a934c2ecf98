/*
 * Recognizes links on a fixed list of shortener hosts and expands them through an external
 * service. initialize compiles both patterns and must run before isShortUrl or replaceShortUrl,
 * and Spring calls it through @PostConstruct. replaceShortUrl scans free text and calls expandUrl
 * for each match, keeping the short link wherever expansion returns null.
 */
package com.avos.backend.fetcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ShortUrlManager {
  protected static Logger logger  = LoggerFactory.getLogger(ShortUrlManager.class.getName());
  /**
   * isShortUrl requires the whole string to match this pattern.
   */
  private static final String SHORTURL_REGEX = "http://(bit\\.ly|t\\.co|lnkd\\.in|tcrn\\.ch|b-gates\\.es|goo\\.gl|tiny\\.ly|linkd\\.in).\\S*";
  /**
   * The closing word boundary makes the greedy \S* back off, so a period that follows a link stays
   * outside the match.
   */
  private static final String SHORTURL_TEXT_REGEX = "(http://(bit\\.ly|t\\.co|lnkd\\.in|tcrn\\.ch|b-gates\\.es|goo\\.gl|tiny\\.ly|linkd\\.in).\\S*)\\b";
  private static final String LONGURL_API = "http://api.longurl.org/v2/expand";
  
  private Pattern shortUrlRegexPattern;
  private Pattern textRegexPattern;
  private String longUrlApi = LONGURL_API;

  public void setLongUrlApi(String longUrlApi) {
    this.longUrlApi = longUrlApi;
  }
  
  @PostConstruct
  public void initialize() {
    shortUrlRegexPattern = Pattern.compile(SHORTURL_REGEX);
    textRegexPattern = Pattern.compile(SHORTURL_TEXT_REGEX);
  }
  
  /**
   * Returns the service's long-url field, or null when the input is null or any IOException
   * occurs; the exception is logged.
   */
  public String expandUrl(String url) {
    if (url == null) {
      return null;
    }
    UriBuilder uriBuilder = UriBuilder.fromPath(longUrlApi);
    URI uri = uriBuilder.queryParam("url", url).
              queryParam("format", "json").build();

    try (InputStream is = uri.toURL().openConnection().getInputStream()) {
      JsonParser parser = new JsonParser();
      JsonElement root = parser.parse(new JsonReader(new InputStreamReader(is)));
      JsonObject jo = root.getAsJsonObject();
      return jo.get("long-url").getAsString();
    } catch (IOException e) {
      logger.warn("IOException (" + e.getMessage()+ ") for URL: " + url);
      return null;
    }
  }
  
  public String replaceShortUrl(String text) {
    Matcher matcher = textRegexPattern.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      String shortUrl = matcher.group();
      String longUrl = expandUrl(shortUrl.trim());
      // quoteReplacement stops a $ or backslash in a URL from being read as a group reference by
      // appendReplacement.
      matcher.appendReplacement(sb, Matcher.quoteReplacement((longUrl != null) ? longUrl : shortUrl));
    }
    // Appends the text after the last match, which would otherwise be dropped.
    matcher.appendTail(sb);
    logger.debug(sb.toString());
    return sb.toString();
  }
  
  public boolean isShortUrl(String url) {
    Matcher matcher = shortUrlRegexPattern.matcher(url);
    return matcher.matches();
  }
  
}
