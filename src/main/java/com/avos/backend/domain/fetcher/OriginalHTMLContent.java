/*
 * Spring Data maps this class to a MongoDB document holding a fetched page. It stores the raw
 * bytes alongside the content type and an MD5 string, and callers stamp the creation time. Only
 * accessors are present, so every value comes from the caller.
 */
package com.avos.backend.domain.fetcher;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/* A fetched page as stored in MongoDB, keyed by its URL. */
@Document
public class OriginalHTMLContent {
	/**
	 * Mapped to MongoDB's _id; if it is left null, an id is generated on save.
	 */
	@Id
	private String id;
	private String url;
	private String md5;
	private String contentType;
	/**
	 * Raw bytes; contentType is kept so readers know how to decode them.
	 */
	private byte[] content;
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Uses the JVM clock at the moment of the call.
	 */
	public void setCreateTimeAsNow() {
		this.createTime = new Date();
	}
}
