/*
 * Drives DiskStoreManager through a Spring context whose $fetcher{...} placeholders are filled
 * from a Properties object, checking where files land under the store root and what URL or path
 * comes back. Thumbnails are written as location plus a dash and the suffix, and are returned as
 * URL root plus location. Profile images go through storeContent, which names the file by the MD5
 * of its bytes and removes the file it replaces.
 */
package com.avos.backend.fetcher.store;

import com.avos.backend.logic.MD5Logic;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/* WEB_REPO_ROOT is set for the test JVM (pom.xml); the URL root comes from the $fetcher{...} settings. */
public class DiskStoreManagerTest {

    /* each test starts from an empty store root */
    static DiskStoreManager manager() throws Exception {
        // Deleting first means files left by an earlier run cannot satisfy the existence and
        // content checks.
        FileUtils.deleteDirectory(root());
        Properties p = new Properties();
        p.setProperty("disk.store.urlroot", "http://static.example/store/");
        PropertyPlaceholderConfigurer fetcherSettings = new PropertyPlaceholderConfigurer();
        fetcherSettings.setPlaceholderPrefix("$fetcher{");
        fetcherSettings.setProperties(p);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.addBeanFactoryPostProcessor(fetcherSettings);
        ctx.register(DiskStoreManager.class);
        ctx.refresh();
        return ctx.getBean(DiskStoreManager.class);
    }

    static File root() {
        // The assertions rebuild every file path from this folder, so it must match where the
        // manager writes.
        return new File(System.getenv("WEB_REPO_ROOT"), "meiwei/static/store");
    }

    @Test
    public void thumbnailsAreWrittenUnderTheRoot() throws Exception {
        DiskStoreManager disk = manager();
        byte[] image = { 1, 2, 3 };
        // The returned URL has no suffix, while the file on disk carries -small.
        Assert.assertEquals("http://static.example/store/thumbs/abc", disk.storeThumbnail("thumbs/abc", image, "image/jpeg", "small"));
        Assert.assertArrayEquals(image, Files.readAllBytes(new File(root(), "thumbs/abc-small").toPath()));
        Assert.assertEquals("http://static.example/store/thumbs/abc", disk.storeThumbnailSync("thumbs/abc", new byte[] { 4 }, "image/jpeg", "sync"));
        // Overwrites the existing -small file; the -sync file written by the call above stays in
        // place.
        disk.storeThumbnailOrUpdate("thumbs/abc", new byte[] { 5 }, "image/jpeg", "small");
        Assert.assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(new File(root(), "thumbs/abc-small").toPath()));
        Assert.assertTrue(new File(root(), "thumbs/abc-sync").exists());
        // two new folder levels
        disk.storeThumbnail("t/2024/p4", image, "image/jpeg", "s");
        Assert.assertArrayEquals(image, Files.readAllBytes(new File(root(), "t/2024/p4-s").toPath()));

        // a location that leaves the root is refused
        disk.storeThumbnail("../../escape", image, "image/jpeg", "x");
        Assert.assertFalse(new File(root(), "../../escape-x").exists());
    }

    @Test
    public void profileImageReplacesTheOldFile() throws Exception {
        DiskStoreManager disk = manager();
        // The returned value is a path relative to the store root, here the file that the next
        // call replaces.
        File old = new File(root(), disk.storeContent("dragon-user-images", new byte[] { 9 }, "image/jpeg", "profile/none.jpg"));
        Assert.assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(old.toPath()));
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 7 };
        String stored = disk.storeContent("dragon-user-images", jpeg, "image/jpeg", "profile/" + old.getName());
        // The new name is the MD5 of the bytes plus .jpg, whatever name the caller passed.
        Assert.assertEquals("profile/" + MD5Logic.computeMD5(jpeg) + ".jpg", stored);
        Assert.assertFalse(old.exists());
        Assert.assertArrayEquals(jpeg, Files.readAllBytes(new File(root(), stored).toPath()));
        // a write that fails gives no path
        byte[] blocked = { 6 };
        // A directory sitting at the target file's path makes the write fail.
        new File(root(), "profile/" + MD5Logic.computeMD5(blocked) + ".jpg").mkdirs();
        Assert.assertNull(disk.storeContent("dragon-user-images", blocked, "image/jpeg", "profile/none.jpg"));
        // Only the dragon-user-images bucket and the image/jpeg type are accepted; anything else
        // gives null.
        Assert.assertNull(disk.storeContent("other-bucket", jpeg, "image/jpeg", "profile/x.jpg"));
        Assert.assertNull(disk.storeContent("dragon-user-images", jpeg, "image/png", "profile/x.jpg"));
    }
}
