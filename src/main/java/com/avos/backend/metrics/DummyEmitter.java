/*
 * Builds one log line per emit call: the namespace followed by each item written as [hostname]
 * key=value, logged at info level.
 */
package com.avos.backend.metrics;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emitter that only writes the metrics to the log.
 */
public class DummyEmitter implements Emitter {
	private static Logger logger = LoggerFactory
			.getLogger(DummyEmitter.class);

	@Override
	public void emit(List<BasicDatum> items, String namespace) {
		StringBuilder sb = new StringBuilder();
		for (BasicDatum datum : items) {
			sb.append("[" + datum.getHostname() + "] "
					+ datum.getKey() + "=" + datum.getValue());
		}
		logger.info(namespace + sb.toString());
	}

}
