/*
 * Immutable pairing of a topic name with a maximum fetch delay in milliseconds. toString renders
 * both values for logging.
 */
package com.avos.backend.comm;

public class TopicConfig {

	public final String topic;
	public final long maxFetchDelayInMills;

	public TopicConfig(String topic, long maxFetchDelayInMills) {
		super();
		this.topic = topic;
		this.maxFetchDelayInMills = maxFetchDelayInMills;
	}

	@Override
	public String toString() {
		return "TopicConfig [topic=" + topic + ", maxFetchDelayInMills="
				+ maxFetchDelayInMills + "]";
	}

}
