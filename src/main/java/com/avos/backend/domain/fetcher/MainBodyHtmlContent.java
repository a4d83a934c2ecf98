/*
 * Spring Data maps this class to a MongoDB collection. The string id is the document key, the page
 * body is kept as raw bytes, and the creation time is set by the caller.
 */
package com.avos.backend.domain.fetcher;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/* The main body of a page as stored in MongoDB, keyed by its URL. */
@Document
public class MainBodyHtmlContent {
	/**
	 * Mapped to MongoDB's _id; if it is left null, an id is generated on save.
	 */
	@Id
	private String id;
	private String url;
	/**
	 * Raw bytes with no declared encoding, so readers must agree on the charset.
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
	 * Stamps the current JVM clock time, for use just before saving a new document.
	 */
	public void setCreateTimeAsNow() {
		this.createTime = new Date();
	}
}
