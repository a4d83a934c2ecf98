/*
 * Starts S3Proxy on a free port in a separate Java process, creates two buckets with the AWS
 * client, and runs the asynchronous S3Manager and the synchronous S3SyncManager against that
 * endpoint. Each manager is configured through setters and then init. The tests check the returned
 * public URLs, the stored bytes and content type, and that turning storeToS3 off yields null and
 * writes nothing. Asynchronous uploads are read back through read, which polls until the object
 * exists.
 */
package com.avos.backend.fetcher.store;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.avos.backend.TestServers;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/* S3Manager and S3SyncManager against S3Proxy (target/s3proxy.jar, copied by the build) in its own JVM. */
public class S3StorageTest {

    static Process s3proxy;
    static String endpoint;
    static AmazonS3Client s3;

    @BeforeClass
    public static void start() throws Exception {
        int port = TestServers.freePort();
        endpoint = "http://127.0.0.1:" + port;
        // The file name includes the port, so each started proxy gets its own file; the transient
        // jclouds provider keeps objects only in the proxy's memory.
        File props = new File("target/s3proxy-" + port + ".properties");
        try (FileWriter w = new FileWriter(props)) {
            w.write("s3proxy.endpoint=" + endpoint + "\ns3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=AKIDAVOS\n"
                    + "s3proxy.credential=avos-secret\njclouds.provider=transient\njclouds.identity=any\njclouds.credential=any\n");
        }
        // Uses the java binary of the running JVM, so the proxy runs on the same Java as the
        // tests.
        s3proxy = TestServers.start(port, System.getProperty("java.home") + "/bin/java", "-jar", "target/s3proxy.jar", "--properties", props.getPath());
        // The client signs requests with the same identity and credential that were written to the
        // properties file.
        s3 = new AmazonS3Client(new BasicAWSCredentials("AKIDAVOS", "avos-secret"));
        s3.setEndpoint(endpoint);
        s3.createBucket("avos-content");
        s3.createBucket("avos-profiles");
    }

    @AfterClass
    public static void stop() {
        // Killing the process also discards the transient buckets and everything in them.
        s3proxy.destroy();
    }

    static String read(String bucket, String key) throws Exception {
        // Polls up to 100 times, 100 ms apart, for the key; if it never appears, getObject fails
        // the test.
        for (int i = 0; i < 100 && !s3.doesObjectExist(bucket, key); i++)
            Thread.sleep(100);
        return IOUtils.toString(s3.getObject(bucket, key).getObjectContent(), "UTF-8");
    }

    @Test
    public void asyncManagerStoresAndLoads() throws Exception {
        S3Manager manager = new S3Manager();
        manager.setBucketName("avos-content");
        manager.setS3urlBase("http://s3.example.com");
        manager.setAccessKey("AKIDAVOS");
        manager.setSecret("avos-secret");
        manager.setMaxPending(4);
        manager.setEndpoint(endpoint);
        manager.init();
        try {
            // The URL is the base, then the bucket, then the key and suffix joined by a dash.
            Assert.assertEquals("http://s3.example.com/avos-content/md5a-html", manager.storeContent("md5a", "<html>a</html>".getBytes(), "text/html", "html"));
            Assert.assertEquals("<html>a</html>", read("avos-content", "md5a-html"));
            Assert.assertEquals("http://s3.example.com/avos-content/md5a-small", manager.storeThumbnailSync("md5a", "thumb".getBytes(), "image/jpeg", "small"));
            Assert.assertEquals("thumb", new String(manager.loadThumbnailWithKey("md5a-small")));
            Assert.assertEquals("image/jpeg", s3.getObjectMetadata("avos-content", "md5a-small").getContentType());
            Assert.assertEquals("http://s3.example.com/avos-content/md5a-big", manager.storeThumbnail("md5a", "big".getBytes(), "image/jpeg", "big"));
            Assert.assertEquals("big", read("avos-content", "md5a-big"));
            // Writes to the named bucket at the exact key, with no suffix added.
            manager.storeThumbnailToLocation("face".getBytes(), "image/jpeg", "avos-profiles", "user/1.jpg");
            Assert.assertEquals("face", read("avos-profiles", "user/1.jpg"));
            Assert.assertNull(manager.loadThumbnailWithKey("none"));

            manager.setStoreToS3("false");
            Assert.assertNull(manager.storeContent("md5b", "b".getBytes(), "text/html", "html"));
            Assert.assertNull(manager.storeThumbnailSync("md5b", "b".getBytes(), "image/jpeg", "small"));
            // Gives any pending upload time to land, so the absence check below shows that nothing
            // was sent.
            Thread.sleep(500);
            Assert.assertFalse(s3.doesObjectExist("avos-content", "md5b-html"));
        } finally {
            // Runs even when an assertion fails, so the manager is shut down on every path.
            manager.destroy();
        }
    }

    @Test
    public void syncManagerStoresAndLoads() throws Exception {
        S3SyncManager manager = new S3SyncManager();
        manager.setBucketName("avos-content");
        manager.setS3urlBase("http://s3.example.com/");
        manager.setMaxConnections(2);
        manager.setAccessKey("AKIDAVOS");
        manager.setSecret("avos-secret");
        manager.setEndpoint(endpoint);
        manager.init();
        // The base ends with a slash, yet the URL holds a single one; a null suffix leaves the
        // bare key.
        Assert.assertEquals("http://s3.example.com/avos-content/md5s", manager.storeContent("md5s", "sync".getBytes(), "text/html", null));
        // Read without polling, because the synchronous store has finished when it returns.
        Assert.assertEquals("sync", IOUtils.toString(s3.getObject("avos-content", "md5s").getObjectContent(), "UTF-8"));
        Assert.assertEquals("http://s3.example.com/avos-content/md5s-t", manager.storeThumbnailSync("md5s", "t".getBytes(), "image/png", "t"));
        Assert.assertEquals("t", IOUtils.toString(s3.getObject("avos-content", "md5s-t").getObjectContent(), "UTF-8"));
        manager.setStoreToS3("false");
        Assert.assertNull(manager.storeContent("md5n", "n".getBytes(), "text/html", null));
        Assert.assertFalse(s3.doesObjectExist("avos-content", "md5n"));
    }
}
