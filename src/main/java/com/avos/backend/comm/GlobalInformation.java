/*
 * Holds a node group's expected node count and queue capacity as strings. It converts itself to
 * and from JSON with a default Gson, so the text written into a ZooKeeper node can be read back
 * into an instance.
 */
package com.avos.backend.comm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GlobalInformation {

	private String queueCapacity;
	private String expectedNodes;

	public String getQueueCapacity() {
		return queueCapacity;
	}

	public void setQueueCapacity(String queueCapacity) {
		this.queueCapacity = queueCapacity;
	}

	public String getExpectedNodes() {
		return expectedNodes;
	}

	public void setExpectedNodes(String expectedNodes) {
		this.expectedNodes = expectedNodes;
	}

	public String getGson() {
		Gson gson = buildGson();
		return gson.toJson(this);
	}

	/**
	 * Parses JSON made by getGson. Missing fields stay null, and malformed text makes Gson throw.
	 */
	public static GlobalInformation getInstance(String json) {
		Gson gson = buildGson();
		return gson.fromJson(json, GlobalInformation.class);
	}

	private static Gson buildGson() {
		GsonBuilder builder = new GsonBuilder();
		return builder.create();
	}

	@Override
	public String toString() {
		return getGson();
	}

}
