/*
 * Publishes metric batches to Amazon CloudWatch using access keys injected by Spring. init runs
 * after injection and builds the client, so an endpoint must be set before then to take effect;
 * otherwise the client's default endpoint is used.
 */
package com.avos.backend.metrics;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.avos.backend.logic.CloudWatch;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;

public class S3Emitter implements Emitter {

	@Value("$fetcher{aws.access.key}")
	String accessKey;
	@Value("$fetcher{aws.secret.key}")
	String secret;

	private String endpoint;

	private AmazonCloudWatch cloudWatch;

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	@PostConstruct
	public void init() {
		this.cloudWatch = new AmazonCloudWatchClient(new BasicAWSCredentials(accessKey, secret));
		if (endpoint != null)
			this.cloudWatch.setEndpoint(endpoint);
	}

	@Override
	public void emit(List<BasicDatum> items, String namespace) {
		PutMetricDataRequest put = new PutMetricDataRequest();
		put.setNamespace(namespace);

		List<MetricDatum> metricDatumList = new ArrayList<MetricDatum>();
		for (BasicDatum item : items) {
			// Each item becomes a Count datum with a hostname dimension, and the whole batch goes
			// out in one request.
			metricDatumList.add(CloudWatch.createDatum(item.getHostname(),
					item.getKey(), item.getValue()));
		}

		put.setMetricData(metricDatumList);
		// Client errors are not handled here and propagate to the caller.
		this.cloudWatch.putMetricData(put);
	}

}
