/*
 * Exercises the fetcher's JSON side. A MediaContainer holding images, a video, an audio and
 * metadata is sized, then written in two forms: a compact one with short keys and S3 URLs, and a
 * full one with long keys and source URLs. Further tests check the MetaDataInfo predicates that
 * report whether links, medias or images remain to fetch, and the escaping and null handling of
 * CompactImage and JsonUtil.
 */
package com.avos.backend.fetcher.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class MediaJsonTest {

    private static Image image(String url, int... sizes) {
        Image im = new Image(url, "image/jpeg", 640, 480, "http://s3/" + url);
        for (int size : sizes)
            im.getStoredImages().add(new StoredImage("-s", "image/jpeg", 64, 48, size));
        return im;
    }

    @Test
    public void mediaContainerCompactAndFullJsonAndSize() {
        MediaContainer mc = new MediaContainer();
        mc.setArchivedHtmlInfo("http://s3/page.html", 1000);
        mc.getImages().add(image("a.jpg", 100, 20));
        mc.getVideos().add(new Video("http://v/embed", image("thumb.jpg", 5)));
        mc.getAudios().add(new Audio("http://a/x.mp3", "audio/mpeg"));
        MetaDataInfo meta = new MetaDataInfo();
        meta.put(MetaDataConstants.TITLE, "T");
        mc.setMetaData(meta);

        // 1125 is the archived page's 1000, plus the stored sizes 100 and 20 of the image, plus 5
        // of the video thumbnail; the audio adds nothing.
        Assert.assertEquals(1125, mc.getTotalSize());

        JsonObject compact = JsonParser.parseString(mc.toCompactJson()).getAsJsonObject();
        // The compact form carries the S3 URL, not the source URL that the full form keeps.
        Assert.assertEquals("http://s3/a.jpg", compact.getAsJsonArray("i").get(0).getAsJsonObject().get("u").getAsString());
        Assert.assertEquals(640, compact.getAsJsonArray("i").get(0).getAsJsonObject().get("w").getAsInt());
        Assert.assertEquals("http://s3/thumb.jpg",
                compact.getAsJsonArray("v").get(0).getAsJsonObject().getAsJsonObject("i").get("u").getAsString());
        Assert.assertEquals("http://a/x.mp3", compact.getAsJsonArray("a").get(0).getAsJsonObject().get("u").getAsString());
        Assert.assertEquals("T", compact.getAsJsonObject("m").get("title").getAsString());
        Assert.assertFalse("empty lists are left out", compact.has("ri"));

        JsonObject full = JsonParser.parseString(mc.toFullJson()).getAsJsonObject();
        Assert.assertEquals("http://s3/page.html", full.get("htmlS3Url").getAsString());
        Assert.assertEquals("a.jpg", full.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString());
        // Unlike the compact form, the full form keeps empty lists as empty arrays.
        Assert.assertEquals(0, full.getAsJsonArray("relImages").size());
    }

    @Test
    public void metaDataChecks() {
        MetaDataInfo meta = new MetaDataInfo();
        Assert.assertFalse(meta.hasLinkToFollow());
        Assert.assertFalse(meta.hasMediasToFetch());
        Assert.assertFalse(meta.hasImagesToFetch());

        RefLink link = new RefLink();
        link.url = "";
        meta.put(MetaDataConstants.REF_LINK, link);
        Assert.assertFalse(meta.hasLinkToFollow());
        // The url is changed after the put, so the check reads the object held in the map; an
        // empty url counts as no link.
        link.url = "http://l";
        Assert.assertTrue(meta.hasLinkToFollow());

        TwitterTweetMetaDataInfo tweet = new TwitterTweetMetaDataInfo();
        tweet.entities = new TweetEntities();
        tweet.entities.medias = Collections.emptyList();
        meta.put(MetaDataConstants.TWITTER_TWEET, tweet);
        Assert.assertFalse(meta.hasMediasToFetch());
        tweet.entities.medias = Arrays.asList("http://m");
        Assert.assertTrue(meta.hasMediasToFetch());

        // An empty image list alone gives false; a non-empty wiki image list is enough for true.
        meta.put(MetaDataConstants.IMAGES, Collections.emptyList());
        Assert.assertFalse(meta.hasImagesToFetch());
        meta.put(MetaDataConstants.WIKI_IMAGES, Arrays.asList("http://w"));
        Assert.assertTrue(meta.hasImagesToFetch());
    }

    @Test
    public void compactImageAndSafeStringGet() {
        CompactImage ci = new CompactImage();
        ci.u = "http://x/a&b.jpg";
        ci.w = "10";
        // The ampersand must come out raw, not as a unicode escape.
        Assert.assertEquals("{\"u\":\"http://x/a&b.jpg\",\"w\":\"10\"}", ci.toJson());

        JsonObject jo = JsonParser.parseString("{\"a\":\"x\",\"n\":null}").getAsJsonObject();
        Assert.assertEquals("x", JsonUtil.safeStringGet(jo, "a"));
        Assert.assertNull(JsonUtil.safeStringGet(jo, "n"));
        Assert.assertNull(JsonUtil.safeStringGet(jo, "missing"));
        // A missing or JSON-null member gives null, but a null object gives the empty string.
        Assert.assertEquals("", JsonUtil.safeStringGet(null, "a"));
    }
}
