/*
 * Launches LongUrlStub as a separate Java process on a free port and registers two short-to-long
 * mappings through its register endpoint. It then points one shared ShortUrlManager at its expand
 * path, calling setLongUrlApi before initialize. The tests check text replacement, single
 * expansion, short-URL recognition and an unreachable API.
 */
package com.avos.backend.fetcher;

import com.avos.backend.TestServers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/* Runs against stubs/LongUrlStub.java, the stand-in of the longurl API. */
public class ShortUrlManagerTest {

    static Process stub;
    static String base;
    static ShortUrlManager manager;

    @BeforeClass
    public static void start() throws Exception {
        int port = TestServers.freePort();
        // The stub is started from its .java source by the running JVM's own java binary, and
        // start returns only once the port accepts connections.
        stub = TestServers.start(port, System.getProperty("java.home") + "/bin/java", "stubs/LongUrlStub.java", "" + port);
        base = "http://127.0.0.1:" + port;
        register("http://bit.ly/abc", "http://www.example.com/articles/1");
        register("http://t.co/xyz", "http://news.example.org/story?id=2");
        manager = new ShortUrlManager();
        manager.setLongUrlApi(base + "/v2/expand");
        manager.initialize();
    }

    private static void register(String shortUrl, String longUrl) throws Exception {
        try (InputStream in = new URL(base + "/register?short=" + URLEncoder.encode(shortUrl, "UTF-8")
                + "&long=" + URLEncoder.encode(longUrl, "UTF-8")).openStream()) {
            // Opening the stream sends the GET, and reading one byte waits for the stub's answer
            // before the next step.
            in.read();
        }
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
    }

    @Test
    public void registeredShortUrlsInTextAreExpanded() {
        // Only registered short URLs are replaced; the unregistered goo.gl link and the ordinary
        // URL stay, and the comma after xyz is not taken as part of the URL.
        String text = "Read http://bit.ly/abc and http://t.co/xyz, not http://goo.gl/unknown or http://example.com/x";
        Assert.assertEquals("Read http://www.example.com/articles/1 and http://news.example.org/story?id=2,"
                + " not http://goo.gl/unknown or http://example.com/x", manager.replaceShortUrl(text));
    }

    @Test
    public void expandAndRecognize() {
        // null gives null, and a short URL the API does not know also gives null.
        Assert.assertNull(manager.expandUrl(null));
        Assert.assertEquals("http://www.example.com/articles/1", manager.expandUrl("http://bit.ly/abc"));
        Assert.assertNull(manager.expandUrl("http://bit.ly/unknown"));
        Assert.assertTrue(manager.isShortUrl("http://lnkd.in/q1"));
        Assert.assertFalse(manager.isShortUrl("http://www.example.com/a"));
        // The test expects the https form of a known short host not to count as short.
        Assert.assertFalse(manager.isShortUrl("https://bit.ly/abc"));
    }

    @Test
    public void unreachableApiGivesNull() throws Exception {
        ShortUrlManager offline = new ShortUrlManager();
        // A freshly freed port has nothing listening, so every call to the API is refused and
        // expandUrl is expected to return null rather than throw.
        offline.setLongUrlApi("http://127.0.0.1:" + TestServers.freePort() + "/v2/expand");
        offline.initialize();
        Assert.assertNull(offline.expandUrl("http://bit.ly/abc"));
    }
}
