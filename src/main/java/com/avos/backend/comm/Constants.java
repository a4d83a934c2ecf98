/*
 * Shared ZooKeeper paths and the worker-slot name prefix used by the setup tool and the task
 * managers, plus two mode enums.
 */
package com.avos.backend.comm;

public class Constants {
	
	public static final String SHARDER_CONF_PATH = "/AVOS/Sharders";
	public static final String FETCHER_CONF_PATH = "/AVOS/Fetchers";
	public static final String NODE_PREFIX ="node-";
	public static final String AVOS_ROOT ="/AVOS";
	public enum FailMode {
		MANUAL,
		AUTOMATIC
	}
	
	public enum QueueType {
		KESTREL,
		METAQ
	}

}
