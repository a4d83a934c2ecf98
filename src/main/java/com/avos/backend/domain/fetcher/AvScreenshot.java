/*
 * Maps a screenshot row in av_screenshot through JPA: the captured URL, time, outcome, error text,
 * stored size, digest, host and media text. It converts in both directions with the HBase
 * Screenshot type. One constructor copies the fields from a Screenshot, and toHBaseScreenshot
 * passes this entity to that type's constructor.
 */
package com.avos.backend.domain.fetcher;

import com.avos.backend.domain.HasId;
import com.avos.backend.hbase.domain.Screenshot;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "av_screenshot")
public class AvScreenshot implements HasId {
	/**
	 * Assigned by the database identity column on insert, and it holds 0 on a new object that has
	 * not been saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String url;

	private Long screenshotTime;

	/**
	 * Persisted as the constant's name rather than its ordinal, so reordering ScreenshotResult
	 * keeps old rows readable, but renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	private ScreenshotResult result;

	private String errorDetail;

	private Integer s3TotalContentLength;

	private String md5;

	private String fetcherHost;

	/**
	 * Large-object columns, so long media text is not limited to an ordinary string column's size.
	 */
	@Lob
	private String media;

	@Lob
	private String mediaCompact;

	/**
	 * No-argument constructor required by JPA to build the entity when loading rows.
	 */
	public AvScreenshot() {
	}

	/**
	 * The id is copied only when the HBase object carries an old id; otherwise it stays 0. Every
	 * other field is taken over as is, including nulls.
	 */
	public AvScreenshot(Screenshot ss) {
		if (ss.getOldId() != null)
			this.id = ss.getOldId().intValue();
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

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getScreenshotTime() {
		return screenshotTime;
	}

	public void setScreenshotTime(Long screenshotTime) {
		this.screenshotTime = screenshotTime;
	}

	public ScreenshotResult getResult() {
		return result;
	}

	public void setResult(ScreenshotResult result) {
		this.result = result;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public Integer getS3TotalContentLength() {
		return s3TotalContentLength;
	}

	public void setS3TotalContentLength(Integer s3TotalContentLength) {
		this.s3TotalContentLength = s3TotalContentLength;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFetcherHost() {
		return fetcherHost;
	}

	public void setFetcherHost(String fetcherHost) {
		this.fetcherHost = fetcherHost;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getMediaCompact() {
		return mediaCompact;
	}

	public void setMediaCompact(String mediaCompact) {
		this.mediaCompact = mediaCompact;
	}

	/**
	 * Builds the HBase counterpart by handing this entity to its constructor, so the two mappings
	 * must change together.
	 */
	public Screenshot toHBaseScreenshot() {
		return new Screenshot(this);
	}
}
