/*
 * DefaultWatcher calls this hook with each ZooKeeper event it receives, whenever a callback has
 * been set.
 */
package com.avos.backend.comm;

import org.apache.zookeeper.WatchedEvent;

public interface EventCallback {
	
	public void handle(WatchedEvent  eventData);	

}
