package com.avos.backend.hbase.domain;

import com.avos.backend.domain.fetcher.AvScreenshot;
import com.avos.backend.domain.fetcher.ScreenshotResult;
import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.HBaseEnumerated;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Utils;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * One row per URL md5 in the single md5 family. Rows are versioned by screenshotTime.
 */
@Table(name = "screenshot", columnFamilies = "md5", inMemory = false, versions=1)
public class Screenshot implements HasHBaseId
{
    public final static String MD5 = "md5";
    
    /**
     * The id of the screenshot record in screenshot table
     */
    @HBaseColumn(qualifier = "id")
    Long               oldId;

    /**
     * URL
     */
    @HBaseColumn(qualifier = "url")
    String             url;

    /**
     * The time the screenshot was taken
     */
    @HBaseColumn(qualifier = "screenshot_ts")
    Long               screenshotTime;

    /**
     * The fetch result for the URL, see {@link ScreenshotResult} for details
     */
    @HBaseEnumerated(HBaseEnumerated.HBaseEnumType.STRING)
    @HBaseColumn(qualifier = "result")
    ScreenshotResult    result;

    /**
     * When the fetch result is an error, this is the error detail
     */
    @HBaseColumn(qualifier = "error_detail")
    String             errorDetail;

    /**
     * The total content length that is currently stored in S3 (including all
     * the versions of the content file)
     */
    @HBaseColumn(qualifier = "s3_content_length")
    Integer            s3TotalContentLength;

    /**
     * URL md5
     */
    @HBaseColumn(qualifier = "url_md5")
    String             md5;

    /**
     * The fetcher host that fetches the content
     */
    @HBaseColumn(qualifier = "fetcher_host")
    String             fetcherHost;

    /**
     * The AV native media object that contains the list of media the article
     * contains/maps to.
     */
    @HBaseColumn(qualifier = "media")
    String             media;

    /**
     * Compact version of the media object
     */
    @HBaseColumn(qualifier = "media_compact")
    String             mediaCompact;


    /**
     * Constructor - Default
     */
    public Screenshot()
    {
    }

    /**
     * Constructor -- Copy-constructor from AvScreenshot
     */
    public Screenshot(AvScreenshot ss)
    {
        // Copies every column from AvScreenshot, so a new column has to be copied here as well.
        // The id is widened to Long.
        this.oldId = new Long(ss.getId());
        this.url = ss.getUrl();
        this.screenshotTime = ss.getScreenshotTime();
        this.result = ss.getResult();
        this.errorDetail = ss.getErrorDetail();
        this.s3TotalContentLength = ss.getS3TotalContentLength();
        this.md5 = ss.getMd5();
        this.fetcherHost = ss.getFetcherHost();
        this.media = ss.getMedia();
        this.mediaCompact = ss.getMediaCompact();
    }

    /**
     * No setters are declared. md5 can also be changed by setId and setRowKey.
     */
    public Long getOldId()
    {
        return oldId;
    }

    public String getUrl()
    {
        return url;
    }

    public Long getScreenshotTime()
    {
        return screenshotTime;
    }

    public ScreenshotResult getResult()
    {
        return result;
    }

    public String getErrorDetail()
    {
        return errorDetail;
    }

    public Integer getS3TotalContentLength()
    {
        return s3TotalContentLength;
    }

    public String getMd5()
    {
        return md5;
    }

    public String getFetcherHost()
    {
        return fetcherHost;
    }

    public String getMedia()
    {
        return media;
    }

    public String getMediaCompact()
    {
        return mediaCompact;
    }

    @Override
    public String[] getColumnFamilies()
    {
        return new String[]{MD5};
    }

    @Override
    public String getId(String cf) 
    {
        if(MD5.compareTo(cf) == 0)
            return this.md5;
        else
            return null;
    }
    
    /**
     * A null or empty id, or a family other than MD5, returns false and leaves md5 unchanged. cf
     * must be non-null.
     */
    @Override
    public boolean setId(String cf, String id)
    {
        Boolean ret = false;
        if(!Utils.isNullOrEmptyString(id))
        {
            if(MD5.compareTo(cf) == 0)
            {
                this.md5 = id;
                ret = true;
            }           
        }
       
        return ret;
    }

    @Override
    public byte[] getRowKey(String cf)
    {
        if (MD5.compareTo(cf) == 0)
        {
            return Bytes.toBytes(this.md5);
        }
        else
        {
            return null;
        }
    }

    /**
     * Decodes the UTF-8 key from getRowKey. The bytes are not checked for null or empty.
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
        return ret;
    }

    /**
     * The cell version is screenshotTime, so it should be set before a write. A null time gives a
     * null version.
     */
    @Override
    public boolean isVersioned()
    {
        return true;
    }

    @Override
    public Long getVersion()
    {
        return this.screenshotTime;
    }

    public static byte[] getDefaultRowKey(String md5)
    {
        return Bytes.toBytes(md5);
    }

    public static String getDefaultColumnFamily()
    {
        return MD5;
    }

    /**
     * Builds a new AvScreenshot from this record through its constructor.
     */
    public AvScreenshot toAvScreenshot()
    {
        return new AvScreenshot(this);
    }
}
