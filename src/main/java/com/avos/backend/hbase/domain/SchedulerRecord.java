/*
 * Maps a scheduling record onto table "linkbase", holding a canonical URL, its md5, the next fetch
 * time and the fetch period. The row key is the md5 string under the single family "md5".
 * Constructing from the linkbase-domain record and calling toRdsSchedulerRecord convert between
 * the two types. Records are not versioned.
 */
package com.avos.backend.hbase.domain;

import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Utils;

import org.apache.hadoop.hbase.util.Bytes;

@Table(name = "linkbase", columnFamilies = "md5", inMemory = false, versions=1)
public class SchedulerRecord implements HasHBaseId
{
    /**
     * Both the only column family and the only cf value the key methods accept.
     */
    public static final String MD5 = "md5";

    /**
     * Unique id of the record
     */

    @HBaseColumn(qualifier = "id")
    Long             oldId;

    /**
     * the canonical URL of the URL the link actually points to
     */
    @HBaseColumn(qualifier = "canonical_url")
    String           canonicalURL;

    /**
     * the md5 of the canonical URL of the URL the link actually points to
     */
    @HBaseColumn(qualifier = "url_md5")
    String           md5;

    /**
     * Next fetch time for the canonical URL
     */
    @HBaseColumn(qualifier = "next_fetch_ts")
    Long             nextFetchTime;

    /**
     * Interval time between fetches
     */
    @HBaseColumn(qualifier = "period")
    Long             period;
    
    public SchedulerRecord()
    {
        
    }
    
    /**
     * Copies the linkbase-domain record, boxing its numeric id into oldId.
     */
    public SchedulerRecord(com.avos.backend.domain.linkbase.SchedulerRecord rec)
    {
        this.oldId = new Long(rec.getId());
        this.canonicalURL = rec.getCanonicalURL();
        this.md5 = rec.getMd5();
        this.nextFetchTime = rec.getNextFetchTime();
        this.period = rec.getPeriod();
    }

    public Long getOldId()
    {
        return oldId;
    }

    public void setOldId(Long id)
    {
        this.oldId = id;
    }

    public String getCanonicalURL()
    {
        return canonicalURL;
    }

    public void setCanonicalURL(String canonicalURL)
    {
        this.canonicalURL = canonicalURL;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }

    public Long getNextFetchTime()
    {
        return nextFetchTime;
    }

    public void setNextFetchTime(Long nextFetchTime)
    {
        this.nextFetchTime = nextFetchTime;
    }

    public Long getPeriod()
    {
        return period;
    }

    public void setPeriod(Long period)
    {
        this.period = period;
    }

    /**
     * Builds the linkbase-domain record back from these fields.
     */
    public com.avos.backend.domain.linkbase.SchedulerRecord toRdsSchedulerRecord()
    {
        com.avos.backend.domain.linkbase.SchedulerRecord rec = new com.avos.backend.domain.linkbase.SchedulerRecord();
        // Unboxes oldId, so a null oldId throws NullPointerException. intValue keeps the low 32
        // bits, so 4294967297L becomes 1.
        rec.setId(this.oldId.intValue());
        rec.setCanonicalURL(this.canonicalURL);
        rec.setMd5(this.md5);
        rec.setNextFetchTime(this.nextFetchTime);
        rec.setPeriod(this.period);
        return rec;
    }

    @Override
    public String[] getColumnFamilies()
    {
        return new String[] { MD5 };
    }

    /**
     * Only "md5" yields an id; any other cf gives null.
     */
    @Override
    public String getId(String cf)
    {
        if (MD5.compareTo(cf) == 0)
        {
            return this.md5;
        }
        return null;
    }
    
    /**
     * Stores id as md5 only for the "md5" family. A null or empty id, or any other cf, returns
     * false and changes nothing.
     */
    @Override
    public boolean setId(String cf, String id)
    {
        Boolean ret = false;
        if (!Utils.isNullOrEmptyString(id))
        {
            if (MD5.compareTo(cf) == 0)
            {
                this.md5 = id;
                ret = true;
            }
        }
      
        return ret;
    }

    /**
     * UTF-8 bytes of md5 for the "md5" family, otherwise null.
     */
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
     * Inverse of getRowKey: decodes the bytes back into md5 for the "md5" family. It returns false
     * for any other cf.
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
     * No version is kept, so getVersion returns null.
     */
    @Override
    public boolean isVersioned()
    {
        return false;
    }

    @Override
    public Long getVersion()
    {
        return null;
    }

    /**
     * Same bytes as getRowKey("md5"), for addressing a row from an md5 alone.
     */
    public static byte[] getDefaultRowKey(String md5)
    {
        return Bytes.toBytes(md5);
    }

    public static String getDefaultColumnFamily()
    {
        return MD5;
    }
    
}
