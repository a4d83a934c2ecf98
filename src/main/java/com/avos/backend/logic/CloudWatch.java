/*
 * Helpers for building CloudWatch metric data tagged with a host name; S3Emitter turns each
 * BasicDatum into a MetricDatum here, passing that item's host name.
 */
package com.avos.backend.logic;

import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CloudWatch {
	public static String generateMyHostname()
	{
		String hostname = null;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// A host name that cannot be resolved is rethrown unchecked, so callers never receive
			// null from this method.
			throw new RuntimeException(e);
		}
		
		return hostname;
	}
	
	public static MetricDatum createDatum(String hostName, String name, Double val)
	{
		Dimension d = new Dimension();
		d.setName("hostname");
		d.setValue(hostName);
		MetricDatum datum = new MetricDatum().withDimensions(d);
		datum.setMetricName(name);
		datum.setUnit("Count");
		datum.setValue(val);
		
		return datum;
	}

}
