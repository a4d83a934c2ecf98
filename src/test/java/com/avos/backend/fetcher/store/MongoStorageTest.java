package com.avos.backend.fetcher.store;

import com.avos.backend.TestServers;
import com.mongodb.MongoClient;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoStorageTest {

    static MongoTemplate template;
    static String errorDir;

    @BeforeClass
    public static void start() throws Exception {
        TestServers.mongoOnDefaultPort();
        // acknowledged writes: the update's remove and save reach the server in order
        template = new MongoTemplate(new MongoClient("127.0.0.1", 27017), "avos-storage");
        // Every manager built here is handed this temporary folder as its last constructor
        // argument.
        errorDir = Files.createTempDirectory("mongo-errors").toString();
    }

    /**
     * Calls load up to 100 times, 100 ms apart (about ten seconds), and returns the first non-null
     * value, or null when time runs out.
     */
    static <T> T await(Callable<T> load) throws Exception {
        T value = null;
        for (int i = 0; i < 100 && (value = load.call()) == null; i++)
            Thread.sleep(100);
        return value;
    }

    @Test
    public void pagesBodiesAndThumbnailsAreStoredAndLoaded() throws Exception {
        MongoDBStorageManager mongo = new MongoDBStorageManager(template, "thumbs", 10, 2, "", "", errorDir);
        // Content stores return the given key; thumbnail stores return the key plus a dash and the
        // suffix, or the bare key when the suffix is null.
        Assert.assertEquals("md5a", mongo.storeContent("http://example.com/a", "<html>a</html>".getBytes(), "text/html", "md5a"));
        mongo.storeMainBody("http://example.com/a", "main a".getBytes(), "text/html", "md5a");
        Assert.assertEquals("md5a-small", mongo.storeThumbnail("md5a", new byte[] { 1, 2 }, "image/jpeg", "small"));
        Assert.assertEquals("md5b", mongo.storeThumbnailSync("md5b", new byte[] { 3 }, "image/jpeg", null));

        Assert.assertEquals("<html>a</html>", new String(await(() -> mongo.loadContentWithKey("http://example.com/a"))));
        Assert.assertEquals("main a", new String(await(() -> mongo.loadMainBodyWithKey("http://example.com/a"))));
        Assert.assertArrayEquals(new byte[] { 1, 2 }, await(() -> mongo.loadThumbnailWithKey("md5a-small")));
        // No wait is needed here, because the sync store has finished when it returns.
        Assert.assertArrayEquals(new byte[] { 3 }, mongo.loadThumbnailWithKey("md5b"));
        Assert.assertTrue(mongo.imageExisted("md5b"));
        Assert.assertFalse(mongo.imageExisted("none"));
        Assert.assertNull(mongo.loadContentWithKey("http://example.com/none"));

        // a second store keeps the first bytes; store-or-update replaces them
        mongo.storeThumbnail("md5b", new byte[] { 4 }, "image/jpeg", "");
        Thread.sleep(500);
        // An empty suffix keeps the bare key md5b, so after half a second the first bytes are
        // still there.
        Assert.assertArrayEquals(new byte[] { 3 }, mongo.loadThumbnailWithKey("md5b"));
        mongo.storeThumbnailOrUpdate("md5b", new byte[] { 5 }, "image/jpeg", "");
        // the update removes the old file, then saves the new one
        Assert.assertNotNull(await(() -> {
            byte[] stored = mongo.loadThumbnailWithKey("md5b");
            return stored != null && stored[0] == 5 ? stored : null;
        }));
    }

    @Test(expected = RuntimeException.class)
    public void failedAuthenticationStopsTheConstructor() {
        // Non-empty credentials that fail to authenticate must make the constructor throw.
        new MongoDBStorageManager(template, "thumbs", 10, 1, "nobody", "wrong", errorDir);
    }

    @Test
    public void rateLimitedStorageDiscardsAtThreshold() throws Exception {
        // one slow worker and a queue of 2: further stores are discarded while it is full
        RateLimitMongoDBStorage limited = new RateLimitMongoDBStorage(template, "thumbs", 2, 1, "", "", errorDir);
        // 4 << 20 is 4 MiB per store, so the single worker stays busy while the loop runs.
        byte[] big = new byte[4 << 20];
        int accepted = 0;
        for (int i = 0; i < 8; i++)
            if (!limited.storeContent("http://example.com/r" + i, big, "text/html", "r" + i).isEmpty())
                accepted++;
        Assert.assertTrue("accepted " + accepted, accepted < 8);
        Assert.assertEquals("", limited.storeThumbnail("rt", big, "image/jpeg", "x"));
    }
}
