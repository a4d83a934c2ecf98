/*
 * Maps one av_content row through JPA. The row holds an identity key, the fetch outcome and error,
 * the content's type and sizes, extracted text fields, media text and screenshot data, with the
 * long text in @Lob columns. The boxed numeric fields can hold null when unset, unlike the
 * primitive id. Plain getters and setters expose every column, and toHBaseContent converts the row
 * into the HBase-side type of the same simple name.
 */
package com.avos.backend.domain.fetcher;

import com.avos.backend.domain.HasId;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A fetched content, as stored in the relational table av_content.
 */
@Entity
@Table(name = "av_content")
public class Content implements HasId {
	/**
	 * Filled by the database identity column on insert, and it holds 0 on a new, unsaved object.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String md5;

	private String url;

	/**
	 * Boxed, so the column can be NULL rather than a zero time.
	 */
	private Long fetchTime;

	/**
	 * Stored as the constant's name (SUCCESS or FAILED), not its ordinal, so reordering
	 * FetchResult keeps existing rows readable.
	 */
	@Enumerated(EnumType.STRING)
	private FetchResult result;

	private String errorDetail;

	/**
	 * Also stored by name: adding a ContentFamily constant leaves existing rows readable, but
	 * renaming one breaks them.
	 */
	@Enumerated(EnumType.STRING)
	private ContentFamily contentFamily;

	private String contentType;

	/**
	 * Kept separate from s3TotalContentLength, and each can be null on its own.
	 */
	private Integer contentLength;

	private Integer s3TotalContentLength;

	private String title;

	@Lob
	private String description;

	private String canonicalUrl;

	@Lob
	private String articleText;

	@Lob
	private String snippet;

	private String siteName;

	private String fetcherHost;

	@Lob
	private String media;

	@Lob
	private String mediaCompact;

	/**
	 * A plain nullable integer column with no JPA relationship declared, so the database enforces
	 * no link through this mapping.
	 */
	private Integer screenshotId;

	@Lob
	private String screenshotMedia;

	@Lob
	private String screenshotMediaCompact;

	private Integer numImages;

	private Integer numVideos;

	@Lob
	private String originalHtml;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getFetchTime() {
		return fetchTime;
	}

	public void setFetchTime(Long fetchTime) {
		this.fetchTime = fetchTime;
	}

	public FetchResult getResult() {
		return result;
	}

	public void setResult(FetchResult result) {
		this.result = result;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public ContentFamily getContentFamily() {
		return contentFamily;
	}

	public void setContentFamily(ContentFamily contentFamily) {
		this.contentFamily = contentFamily;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Integer getContentLength() {
		return contentLength;
	}

	public void setContentLength(Integer contentLength) {
		this.contentLength = contentLength;
	}

	public Integer getS3TotalContentLength() {
		return s3TotalContentLength;
	}

	public void setS3TotalContentLength(Integer s3TotalContentLength) {
		this.s3TotalContentLength = s3TotalContentLength;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCanonicalUrl() {
		return canonicalUrl;
	}

	public void setCanonicalUrl(String canonicalUrl) {
		this.canonicalUrl = canonicalUrl;
	}

	public String getArticleText() {
		return articleText;
	}

	public void setArticleText(String articleText) {
		this.articleText = articleText;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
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

	public Integer getScreenshotId() {
		return screenshotId;
	}

	public void setScreenshotId(Integer screenshotId) {
		this.screenshotId = screenshotId;
	}

	public String getScreenshotMedia() {
		return screenshotMedia;
	}

	public void setScreenshotMedia(String screenshotMedia) {
		this.screenshotMedia = screenshotMedia;
	}

	public String getScreenshotMediaCompact() {
		return screenshotMediaCompact;
	}

	public void setScreenshotMediaCompact(String screenshotMediaCompact) {
		this.screenshotMediaCompact = screenshotMediaCompact;
	}

	public Integer getNumImages() {
		return numImages;
	}

	public void setNumImages(Integer numImages) {
		this.numImages = numImages;
	}

	public Integer getNumVideos() {
		return numVideos;
	}

	public void setNumVideos(Integer numVideos) {
		this.numVideos = numVideos;
	}

	public String getOriginalHtml() {
		return originalHtml;
	}

	public void setOriginalHtml(String originalHtml) {
		this.originalHtml = originalHtml;
	}

	/**
	 * The fully qualified name is needed because the HBase type has the same simple name as this
	 * class; the conversion is done by that type's constructor, which takes this entity.
	 */
	public com.avos.backend.hbase.domain.Content toHBaseContent() {
		return new com.avos.backend.hbase.domain.Content(this);
	}
}
