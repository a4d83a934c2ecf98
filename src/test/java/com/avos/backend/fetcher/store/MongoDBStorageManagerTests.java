/*
 * Checks that content stored through MongoDBStorageManager can be read back by its URL key. Class
 * setup starts a local MongoDB on the default port, stores one small HTML page once for all tests,
 * and polls until that page loads. The single test then loads the same key and expects non-empty
 * bytes.
 */
package com.avos.backend.fetcher.store;

import com.avos.backend.TestServers;
import com.mongodb.Mongo;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoDBStorageManagerTests {
    
    private static Mongo mgo = null;
    private static MongoTemplate template = null;
    private static String db = "meiwei";
    private static String imageBucket = "image";
    private static int maxPending = 1;
    private static int numThreads = 1;
    private static String user = "";
    private static String password = "";
    private static MongoDBStorageManager dbsm = null;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        TestServers.mongoOnDefaultPort();
        mgo = new Mongo("localhost");
        template = new MongoTemplate(mgo, db);
        // Uses the shared template, one pending slot, one thread, empty user and password, and the
        // current directory.
        dbsm = new MongoDBStorageManager(template, imageBucket, maxPending, numThreads, user, password, "./");
        dbsm.storeContent("http://www.36kr.com/p/153012.html", "<html>36kr</html>".getBytes(), "text/html", "36kr");
        // Polls at most 100 times with 100 ms sleeps, about 10 seconds in all, and stops as soon
        // as a load returns non-null; if the page never becomes loadable, setup still returns and
        // the test's assertion fails.
        for (int i = 0; i < 100 && dbsm.loadContentWithKey("http://www.36kr.com/p/153012.html") == null; i++) Thread.sleep(100);
    }

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testRetrieveHTMLContent() {
        String url = "http://www.36kr.com/p/153012.html";
        byte[] content = dbsm.loadContentWithKey(url);
        Assert.assertTrue(content != null && content.length > 0);
    }
    
}
