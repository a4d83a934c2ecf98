package com.avos.backend.fetcher.store;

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
        mgo = new Mongo("localhost");
        template = new MongoTemplate(mgo, db);
        dbsm = new MongoDBStorageManager(template, imageBucket, maxPending, numThreads, user, password, "./");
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
