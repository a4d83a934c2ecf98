/*
 * Maps one fetched URL's record onto an HBase row in table "content", with each field stored under
 * its HBaseColumn qualifier and the two enum fields stored by name. The copy constructor fills it
 * from the fetcher-domain Content, and toRdsContent builds that type back. Through HasHBaseId, row
 * keys and ids are chosen by a family-name string. "md5" keys the row by the URL md5 string, and
 * "id" keys it by oldId as a long. Rows are reported as versioned, with fetchTime as the version.
 */
package com.avos.backend.hbase.domain;

import com.avos.backend.domain.fetcher.ContentFamily;
import com.avos.backend.domain.fetcher.FetchResult;
import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.HBaseEnumerated;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Utils;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Declares "md5" as the only column family, the same name that getColumnFamilies and
 * getDefaultColumnFamily return.
 */
@Table(name = "content", columnFamilies = "md5", inMemory = false, versions=1)
public class Content implements HasHBaseId
{
    /**
     * Serves both as the column family name and as the selector that makes setId, getRowKey,
     * setRowKey and getId use the md5 string as the key.
     */
    public static final String MD5 = "md5";
    
    /**
     * Selector that makes the key methods use oldId instead of md5. It is not listed in the Table
     * annotation or in getColumnFamilies.
     */
    public static final String ID = "id";

    /**
     * The id of the content record in content table
     */
    @HBaseColumn(qualifier = "id")
    Long             oldId;

    /**
     * URL md5
     */
    @HBaseColumn(qualifier = "url_md5")
    String           md5;

    /**
     * The URL of the content in the content table
     */
    @HBaseColumn(qualifier = "url")
    String           url;

    /**
     * The time that the content has been fetched
     */
    @HBaseColumn(qualifier = "fetch_ts")
    Long             fetchTime;

    /**
     * The fetch result for the URL, see {@link FetchResult} for details
     */
    @HBaseEnumerated(HBaseEnumerated.HBaseEnumType.STRING)
    @HBaseColumn(qualifier = "result")
    FetchResult      result;

    /**
     * When the fetch result is an error, this is the error detail
     */
    @HBaseColumn(qualifier = "error_detail")
    String           errorDetail;

    /**
     * The content family describes the file type of the content: html, js,
     * image, pdf
     */
    @HBaseEnumerated(HBaseEnumerated.HBaseEnumType.STRING)
    @HBaseColumn(qualifier = "content_family")
    ContentFamily    contentFamily;

    /**
     * Traditional MIME content type of the content
     */
    @HBaseColumn(qualifier = "content_type")
    String           contentType;

    /**
     * The content length of the current file, in bytes
     */
    @HBaseColumn(qualifier = "content_length")
    Integer          contentLength;

    /**
     * The total content length that is currently stored in S3 (including all
     * the versions of the content file)
     */
    @HBaseColumn(qualifier = "s3_content_length")
    Integer          s3TotalContentLength;

    /**
     * The title of the content
     */
    @HBaseColumn(qualifier = "title")
    String           title;

    /**
     * The description of the content
     */
    @HBaseColumn(qualifier = "description")
    String           description;

    /**
     * canonical URL from canonical tag
     */
    @HBaseColumn(qualifier = "canonical_url")
    String           canonicalUrl;

    /**
     * Full text of the article, if content is of type HTML and is extracted
     * successfully
     */
    @HBaseColumn(qualifier = "article_text")
    String           articleText;

    /**
     * The code snippet of the content
     */
    @HBaseColumn(qualifier = "snippet")
    String           snippet;

    /**
     * The site name discovered by the fetcher
     */
    @HBaseColumn(qualifier = "site_name")
    String           siteName;

    /**
     * The fetcher host that fetches the content
     */
    @HBaseColumn(qualifier = "fetcher_host")
    String           fetcherHost;

    /**
     * The AV native media object that contains the list of media the article
     * contains/maps to.
     */
    @HBaseColumn(qualifier = "media")
    String           media;

    /**
     * Compact version of the media object
     */
    @HBaseColumn(qualifier = "media_compact")
    String           mediaCompact;

    /**
     * The ID of the screenshot
     */
    @HBaseColumn(qualifier = "screenshot_id")
    Integer          screenshotId;

    /**
     * The corresponding screenshot content media JSON object
     */
    @HBaseColumn(qualifier = "screenshot_media")
    String           screenshotMedia;

    /**
     * Compact version of the screenshot content media JSON object
     */
    @HBaseColumn(qualifier = "screenshot_media_compact")
    String           screenshotMediaCompact;

    /**
     * Number of images in the content
     */
    @HBaseColumn(qualifier = "num_images")
    Integer          numImages;

    /**
     * Number of videos in the content
     */
    @HBaseColumn(qualifier = "num_videos")
    Integer          numVideos;

    /**
     * The raw original html.
     */
    @HBaseColumn(qualifier = "original_html")
    String           originalHtml;

    /**
     * Leaves every field null; the setters, setId or setRowKey fill it afterwards.
     */
    public Content()
    {

    }

    /**
     * Copies every field from the fetcher-domain record. Enums are assigned directly here, while
     * toRdsContent goes through their ordinals on the way back.
     */
    public Content(com.avos.backend.domain.fetcher.Content c)
    {
        md5 = c.getMd5();
        // Boxes the source's numeric id into a Long, the type the "id" key methods read and write.
        oldId = new Long(c.getId());
        articleText = c.getArticleText();
        canonicalUrl = c.getCanonicalUrl();
        contentFamily = c.getContentFamily();
        contentLength = c.getContentLength();
        contentType = c.getContentType();
        description = c.getDescription();
        errorDetail = c.getErrorDetail();
        fetcherHost = c.getFetcherHost();
        fetchTime = c.getFetchTime();
        media = c.getMedia();
        mediaCompact = c.getMediaCompact();
        numImages = c.getNumImages();
        numVideos = c.getNumVideos();
        result = c.getResult();
        s3TotalContentLength = c.getS3TotalContentLength();
        screenshotId = c.getScreenshotId();
        screenshotMedia = c.getScreenshotMedia();
        screenshotMediaCompact = c.getScreenshotMediaCompact();
        siteName = c.getSiteName();
        snippet = c.getSnippet();
        title = c.getTitle();
        url = c.getUrl();
        originalHtml = c.getOriginalHtml();
    }

    public Long getOldId()
    {
        return oldId;
    }

    public void setOldId(Long oldId)
    {
        this.oldId = oldId;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public Long getFetchTime()
    {
        return fetchTime;
    }

    public void setFetchTime(Long fetchTime)
    {
        this.fetchTime = fetchTime;
    }

    public FetchResult getResult()
    {
        return result;
    }

    public void setResult(FetchResult result)
    {
        this.result = result;
    }

    public String getErrorDetail()
    {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail)
    {
        this.errorDetail = errorDetail;
    }

    public ContentFamily getContentFamily()
    {
        return contentFamily;
    }

    public void setContentFamily(ContentFamily contentFamily)
    {
        this.contentFamily = contentFamily;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public Integer getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(Integer contentLength)
    {
        this.contentLength = contentLength;
    }

    public Integer getS3TotalContentLength()
    {
        return s3TotalContentLength;
    }

    public void setS3TotalContentLength(Integer s3TotalContentLength)
    {
        this.s3TotalContentLength = s3TotalContentLength;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getCanonicalUrl()
    {
        return canonicalUrl;
    }

    public void setCanonicalUrl(String canonicalUrl)
    {
        this.canonicalUrl = canonicalUrl;
    }

    public String getArticleText()
    {
        return articleText;
    }

    public void setArticleText(String articleText)
    {
        this.articleText = articleText;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

    public void setFetcherHost(String fetcherHost)
    {
        this.fetcherHost = fetcherHost;
    }

    public String getFetcherHost()
    {
        return fetcherHost;
    }

    public String getMedia()
    {
        return media;
    }

    public void setMedia(String media)
    {
        this.media = media;
    }

    public String getMediaCompact()
    {
        return mediaCompact;
    }

    public void setMediaCompact(String mediaCompact)
    {
        this.mediaCompact = mediaCompact;
    }

    public Integer getScreenshotId()
    {
        return screenshotId;
    }

    public void setScreenshotId(Integer screenshotId)
    {
        this.screenshotId = screenshotId;
    }

    public String getScreenshotMedia()
    {
        return screenshotMedia;
    }

    public void setScreenshotMedia(String screenshotMedia)
    {
        this.screenshotMedia = screenshotMedia;
    }

    public String getScreenshotMediaCompact()
    {
        return screenshotMediaCompact;
    }

    public void setScreenshotMediaCompact(String screenshotMediaCompact)
    {
        this.screenshotMediaCompact = screenshotMediaCompact;
    }

    public Integer getNumImages()
    {
        return numImages;
    }

    public void setNumImages(Integer numImages)
    {
        this.numImages = numImages;
    }

    public Integer getNumVideos()
    {
        return numVideos;
    }

    public void setNumVideos(Integer numVideos)
    {
        this.numVideos = numVideos;
    }

    public void setOriginalHtml(String originalHtml)
    {
        this.originalHtml = originalHtml;
    }

    public String getOriginalHtml()
    {
        return originalHtml;
    }

    /**
     * Delegates to the static converter, so a row read from HBase can be handed back as the
     * fetcher-domain Content.
     */
    public com.avos.backend.domain.fetcher.Content toRdsContent()
    {
        return hbaseContentToRdsContent(this);
    }

    /**
     * Builds a new fetcher-domain Content and copies each field across, leaving enum fields unset
     * when they are null here.
     */
    private static com.avos.backend.domain.fetcher.Content hbaseContentToRdsContent(Content hbc)
    {
        com.avos.backend.domain.fetcher.Content c = new com.avos.backend.domain.fetcher.Content();
        c.setMd5(hbc.getMd5());
        // Unboxes oldId, so a null oldId throws NullPointerException. intValue keeps only the low
        // 32 bits, so 4294967297L becomes 1.
        c.setId(new Long(hbc.getOldId()).intValue());
        c.setArticleText(hbc.getArticleText());
        c.setCanonicalUrl(hbc.getCanonicalUrl());
        // Passes the ordinal of the same ContentFamily class to Utils.safeParseEnum. The null
        // check avoids calling ordinal() on null and leaves the target's family unset.
        if (hbc.getContentFamily() != null)
            c.setContentFamily(Utils.safeParseEnum(ContentFamily.class, hbc.getContentFamily()
                    .ordinal()));
        c.setContentLength(hbc.getContentLength());
        c.setContentType(hbc.getContentType());
        c.setDescription(hbc.getDescription());
        c.setErrorDetail(hbc.getErrorDetail());
        c.setFetcherHost(hbc.getFetcherHost());
        c.setFetchTime(hbc.getFetchTime());
        c.setMedia(hbc.getMedia());
        c.setMediaCompact(hbc.getMediaCompact());
        c.setNumImages(hbc.getNumImages());
        c.setNumVideos(hbc.getNumVideos());
        // Same ordinal route as contentFamily, for FetchResult. The null guard skips setResult
        // entirely.
        if (hbc.getResult() != null)
            c.setResult(Utils.safeParseEnum(FetchResult.class, hbc.getResult().ordinal()));
        c.setS3TotalContentLength(hbc.getS3TotalContentLength());
        c.setScreenshotId(hbc.getScreenshotId());
        c.setScreenshotMedia(hbc.getScreenshotMedia());
        c.setScreenshotMediaCompact(hbc.getScreenshotMediaCompact());
        c.setSiteName(hbc.getSiteName());
        c.setSnippet(hbc.getSnippet());
        c.setTitle(hbc.getTitle());
        c.setUrl(hbc.getUrl());
        c.setOriginalHtml(hbc.getOriginalHtml());
        return c;
    }

    /**
     * Returns a fresh one-element array on each call, so callers may modify it freely.
     */
    @Override
    public String[] getColumnFamilies()
    {
        return new String[] { MD5 };
    }

    /**
     * Sets the key field named by cf from a string id and reports whether anything was set.
     */
    @Override
    public boolean setId(String cf, String id)
    {
        Boolean ret = false;
        // A null or empty id returns false and changes no field.
        if (!Utils.isNullOrEmptyString(id))
        {
            if (MD5.compareTo(cf) == 0)
            {
                this.md5 = id;
                ret = true;
            }
            else if (ID.compareTo(cf) == 0)
            {
                // Parses in base 10, so "42" sets oldId to 42L; non-numeric text throws
                // NumberFormatException instead of returning false.
                this.oldId = Long.parseLong(id, 10);
                ret = true;
            }
        }
        // Any cf other than "md5" or "id" falls through to false.
        return ret;
    }

    /**
     * Encodes the key for cf: "md5" gives the UTF-8 bytes of the md5 string, "id" gives oldId as 8
     * big-endian bytes, and any other cf gives null.
     */
    @Override
    public byte[] getRowKey(String cf)
    {
        if (MD5.compareTo(cf) == 0)
        {
            return Bytes.toBytes(this.md5);
        }
        else if (ID.compareTo(cf) == 0)
        {
            // Unboxes oldId, so this throws NullPointerException when it is unset.
            return Bytes.toBytes(this.oldId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Inverse of getRowKey. It decodes the bytes back into md5 or oldId and returns true, or
     * returns false for an unknown cf without touching any field.
     */
    @Override
    public boolean setRowKey(String cf, byte[] rowKeyBytes)
    {
        boolean ret = false;
        if (MD5.compareTo(cf) == 0)
        {
            this.md5 = Bytes.toString(rowKeyBytes);
            ret = true;
        }
        else if (ID.compareTo(cf) == 0)
        {
            // Expects the 8-byte long form getRowKey writes: bytes 00 00 00 00 00 00 00 2A decode
            // to 42L.
            this.oldId = Bytes.toLong(rowKeyBytes);
            ret = true;
        }

        return ret;
    }

    /**
     * String form of the key for cf, matching what setId accepts, so setId(cf, getId(cf)) restores
     * the same field.
     */
    @Override
    public String getId(String cf)
    {
        if (MD5.compareTo(cf) == 0)
        {
            return this.md5;
        }
        else if (ID.compareTo(cf) == 0)
        {
            // Throws NullPointerException when oldId is unset.
            return this.oldId.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Paired with getVersion: each stored row carries fetchTime as its version.
     */
    @Override
    public boolean isVersioned()
    {
        return true;
    }

    /**
     * Returns fetchTime as is, so the version is null whenever fetchTime was never set.
     */
    @Override
    public Long getVersion()
    {
        return fetchTime;// WARNING - It is very IMPORTANT that this be
                         // valid...
    }

    /**
     * Produces the same bytes as getRowKey("md5"), so a row can be addressed from an md5 without
     * building a Content.
     */
    public static byte[] getDefaultRowKey(String md5)
    {
        return Bytes.toBytes(md5);
    }

    /**
     * Returns the family that getDefaultRowKey's keys belong to.
     */
    public static String getDefaultColumnFamily()
    {
        return MD5;
    }

}
