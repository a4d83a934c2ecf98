/*
 * Stores byte arrays in S3 synchronously, using the same MD5-plus-suffix keys and base-URL scheme
 * as the pooled manager. Each store call blocks in putObject on the caller's thread, so there is
 * no queue, and getPendingRequests returns 0. init must run after the setters to build the client.
 * The load methods return null, imageExisted returns false, and storeMainBody and logStats do
 * nothing.
 */
package com.avos.backend.fetcher.store;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;

import javax.annotation.PostConstruct;

import org.perf4j.StopWatch;
import org.perf4j.slf4j.Slf4JStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3SyncManager implements IStorageManager {

	private static final Logger logger = LoggerFactory.getLogger(S3SyncManager.class);
	/**
	 * These fields have no defaults, so s3urlBase must be set before init calls endsWith on it.
	 */
	String bucketName;
	String s3urlBase;
	int maxConnections;
	String accessKey;
	String secret;
	String storeToS3;
	/**
	 * Starts true and is changed only by setStoreToS3.
	 */
	boolean store = true;
	
	private AmazonS3 s3Client;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getS3urlBase() {
		return s3urlBase;
	}

	public void setS3urlBase(String s3urlBase) {
		this.s3urlBase = s3urlBase;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	String endpoint = null;

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setStoreToS3(String storeToS3) {
		this.storeToS3 = storeToS3;
		// Only "true", in any case, enables storage; null or any other text disables it.
		store = Boolean.valueOf(storeToS3).booleanValue();		
	}

	/**
	 * Ensures a trailing slash on the base, then builds an HTTPS client, pointing it at endpoint
	 * only when one was set.
	 */
	@PostConstruct
	public void init() {

		// make sure there's a trailing slash on the s3 url base
		if(!s3urlBase.endsWith("/")) {
			s3urlBase = s3urlBase + "/";
		}

		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setMaxConnections(maxConnections);
		clientConfiguration.setProtocol(Protocol.HTTPS);

		s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secret), clientConfiguration);
		if (endpoint != null)
			s3Client.setEndpoint(endpoint);

	}

	@Override
	public void logStats(org.slf4j.Logger statsLogger) {
	}

	@Override
	public int getPendingRequests() {
		// Always 0, because every upload completes before its store call returns.
		return 0;
	}
	
	/**
	 * md5 "abc" with suffix "small" gives "abc-small"; a null or blank suffix leaves just "abc".
	 */
	private String createS3Key(String contentMD5, String suffix) {
		StringBuffer sb = new StringBuffer();
		sb.append(contentMD5);
		if((suffix != null) && (suffix.trim().length() > 0)) {
			sb.append("-");
			sb.append(suffix);
		}
		return sb.toString();
	}
	
	private String createS3URL(String bucket, String key) {
		// Concatenates without encoding, so keys appear in the URL exactly as given.
		return s3urlBase + bucket + "/" +  key;
	}	
	
	@Override
	public String getBaseUrl(String contentMD5) {
		String s3key = createS3Key(contentMD5, null);
		return createS3URL(bucketName, s3key);
	}

	@Override
	public void storeThumbnailToLocation(byte[] contentBytes, String contentTypeStr,
			String bucket, String key) {
		// Bypasses the store flag and writes to the caller's bucket, not the configured one.
		storeInS3(bucket, key, contentBytes, contentTypeStr);
	}
	
	/**
	 * Blocks until putObject returns; client exceptions propagate to the caller, and the URL is
	 * returned only after a successful upload.
	 */
	private String storeInS3(String bucket, String key, byte[] content, String contentType) {

		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentType(contentType);
		metadata.setContentLength(content.length);
		metadata.setHeader("x-amz-acl", "public-read");
		PutObjectRequest putRequest = new PutObjectRequest(bucket, key, new ByteArrayInputStream(content), metadata);

		StopWatch sw = new Slf4JStopWatch("s3-transfer");
		// Wait until completion of the upload
		s3Client.putObject(putRequest);

		sw.stop();
		long elapsedMS = sw.getElapsedTime();
		double seconds = ((double) elapsedMS) / 1000.0;
		// 500000 bytes in 2000 ms logs 500 / 2.0 = 250 kbytes/sec.
		double kbLength = (double) content.length / 1000.0;
		double kbps = kbLength / seconds;
		  
		logger.info(
				"Stored content to S3 bucket " + putRequest.getBucketName() + 
				", key " + putRequest.getKey() + " with throughput: " + kbps + " kbytes/sec");
		
		// create the S3 URL
		return createS3URL(bucket, key);
	}	

	
	@Override
	public String storeContent(String md5, byte[] content, String contentTypeStr,
			String suffix) {
		if(store){
			// Despite its name, this stopwatch spans the whole upload, since storeInS3 is
			// synchronous here.
			StopWatch s3QueueSW = new Slf4JStopWatch("s3-enqueue");
			//store content using md5-suffix as key
			String s3key = createS3Key(md5, suffix);
			String s3Url = storeInS3(bucketName, s3key, content, contentTypeStr);
			s3QueueSW.stop();
			return s3Url;
		}else{
			logger.info("Storage to S3 is DISABLED, skipping...");
			return null;
		}
	}

	@Override
	public String storeThumbnailSync(String md5, byte[] content,
			String contentTypeStr, String suffix) {
		// All thumbnail variants funnel into storeContent, so each is synchronous and gated by the
		// store flag.
		return storeThumbnail(md5, content, contentTypeStr, suffix);
	}

	@Override
	public String storeThumbnail(String md5, byte[] content,
			String contentTypeStr, String suffix) {
		return storeContent(md5, content, contentTypeStr, suffix);
	}

	@Override
	public String storeThumbnailOrUpdate(String md5, byte[] content,
			String contentTypeStr, String suffix) {
		return storeThumbnail(md5, content, contentTypeStr, suffix);
	}

	@Override
	public void storeMainBody(String md5, byte[] content,
			String contentTypeStr, String suffix) {
	}

	@Override
	public boolean imageExisted(String key) {
		return false;
	}

	@Override
	public byte[] loadThumbnailWithKey(String key) {
		return null;
	}

	@Override
	public byte[] loadMainBodyWithKey(String key) {
		return null;
	}

	@Override
	public byte[] loadContentWithKey(String key) {
		return null;
	}

}
