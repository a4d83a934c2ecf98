/*
 * Models one entry in table "content_idx", which has two key layouts. Under "kwd" the key is md5
 * plus token, and under "tag" it is userId plus md5 plus token. getId and getRowKey join these
 * parts in that order through RowKeyUtils, and setId and setRowKey split them back using the
 * matching type lists. Fields are written only after a parse succeeds. Entries are not versioned,
 * and equality looks only at md5, title and url.
 */
package com.avos.backend.hbase.domain;

import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.RowKeyUtils;
import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Ref;

@Table(name = "content_idx", columnFamilies = {"kwd","tag"}, inMemory = false, versions=Integer.MAX_VALUE)
public class ContentIndex implements HasHBaseId
{
    // Family names that also pick the key layout in every HasHBaseId method.
    public static final String KWD = "kwd";
    public static final String TAG = "tag";
    
    // One type per key part, in the order getId and getRowKey place them: two parts for "kwd" and
    // three for "tag".
    private static final Class<?>[] KWD_ID_TYPE_LIST = new Class[] { String.class, String.class };
    private static final Class<?>[] TAG_ID_TYPE_LIST = new Class[] { String.class, String.class, String.class };
    
    /**
     * User Id
     */
    @HBaseColumn(qualifier="user_id")
    String userId;
    
    /**
     * The md5 of the original content url
     */
    @HBaseColumn(qualifier="md5")
    String md5;
    
    /**
     * The title of the content
     */
    @HBaseColumn(qualifier="title")
    String title;
    
    /**
     * The URL of the content
     */
    @HBaseColumn(qualifier="url")
    String url;
    
    /**
     * The token
     */
    @HBaseColumn(qualifier="tok")
    String token;
    
    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String[] getColumnFamilies() {
        return new String[]{KWD, TAG};
    }

    // Builds the text id from the key parts in fixed order: md5 then token for "kwd", or userId,
    // md5, token for "tag". Any other cf gives null.
    @Override
    public String getId(String cf) {
        if(KWD.compareTo(cf) == 0)
            return RowKeyUtils.createIdAll(new Object [] {md5 ,token}, false);
        else if(TAG.compareTo(cf) == 0)
            return RowKeyUtils.createIdAll(new Object [] {userId, md5 ,token}, false);
        else
            return null;
    }

    // Parses a text id into temporary Refs and copies them into the fields only when RowKeyUtils
    // reports success, so a failed parse leaves the object unchanged and returns false.
    @Override
    public boolean setId(String cf, String id) {
        if(KWD.compareTo(cf) == 0){
            Ref<String> md5Ref = new Ref<String>(null);
            Ref<String> tokenKeyRef = new Ref<String>(null);           
            // The Ref array order must match KWD_ID_TYPE_LIST and the order getId uses.
            if(RowKeyUtils.parseIdAll(id, new Ref [] { md5Ref, tokenKeyRef }, KWD_ID_TYPE_LIST)){
                this.md5 = md5Ref.get();
                this.token = tokenKeyRef.get();
                return true;
            }
          
        }
        else if(TAG.compareTo(cf) == 0){
            Ref<String> userIdRef = new Ref<String>(null);
            Ref<String> md5Ref = new Ref<String>(null);
            Ref<String> tokenKeyRef = new Ref<String>(null);           
            if(RowKeyUtils.parseIdAll(id, new Ref [] { userIdRef, md5Ref, tokenKeyRef }, TAG_ID_TYPE_LIST)){
                this.userId = userIdRef.get();
                this.md5 = md5Ref.get();
                this.token = tokenKeyRef.get();
                return true;
            }
        }
        return false;
    }

    // Binary counterpart of getId, with the same parts in the same order per family; setRowKey
    // relies on that order.
    @Override
    public byte[] getRowKey(String cf) 
    {
        if(KWD.compareTo(cf) == 0)
            return RowKeyUtils.getRowKeyAll(md5, token);
        else if(TAG.compareTo(cf) == 0)
            return RowKeyUtils.getRowKeyAll(userId, md5 ,token);
        else
            return null;
    }
    
    // Byte form of setId, with the same parse-then-assign rule. An unknown cf or a failed parse
    // returns false.
    @Override
    public boolean setRowKey(String cf, byte[] rowKeyBytes) {
        if(KWD.compareTo(cf) == 0){
            Ref<String> md5Ref = new Ref<String>(null);
            Ref<String> tokenKeyRef = new Ref<String>(null);           
            if(RowKeyUtils.parseRowKeyAll(rowKeyBytes, new Ref [] { md5Ref, tokenKeyRef }, KWD_ID_TYPE_LIST)){
                this.md5 = md5Ref.get();
                this.token = tokenKeyRef.get();
                return true;
            }
          
        }
        else if(TAG.compareTo(cf) == 0){
            Ref<String> userIdRef = new Ref<String>(null);
            Ref<String> md5Ref = new Ref<String>(null);
            Ref<String> tokenKeyRef = new Ref<String>(null);           
            if(RowKeyUtils.parseRowKeyAll(rowKeyBytes, new Ref [] { userIdRef, md5Ref, tokenKeyRef }, TAG_ID_TYPE_LIST)){
                this.userId = userIdRef.get();
                this.md5 = md5Ref.get();
                this.token = tokenKeyRef.get();
                return true;
            }
        }
        return false;
    }

    // Not versioned, so getVersion has no value to supply and returns null.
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

    // Hashes only md5, title and url, consistent with equals. Entries differing only in userId or
    // token have equal hashes.
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    // Requires the exact same class and compares md5, title and url null-safely. Two entries with
    // different tokens but the same three fields are equal, so a HashSet keeps only one.
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContentIndex other = (ContentIndex) obj;
        if (md5 == null)
        {
            if (other.md5 != null)
                return false;
        }
        else if (!md5.equals(other.md5))
            return false;
        if (title == null)
        {
            if (other.title != null)
                return false;
        }
        else if (!title.equals(other.title))
            return false;
        if (url == null)
        {
            if (other.url != null)
                return false;
        }
        else if (!url.equals(other.url))
            return false;
        return true;
    }

    
}
