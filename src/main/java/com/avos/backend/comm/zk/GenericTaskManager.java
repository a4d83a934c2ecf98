/*
 * Claims one numbered worker slot under a group's ZooKeeper path, reusing DefaultWatcher's session
 * with both data and child watches. beforeStart connects and loads the group JSON and child list
 * into globalConfig and children. It then blocks in acquireTask until it creates a free node-i
 * slot below the expected count. handle maps a disconnect to Uncertainly, session expiry to
 * Disconnect, and data or child changes to a reload. isServing and needRetry report the resulting
 * state so a caller can keep working or start over.
 */
package com.avos.backend.comm.zk;

import com.avos.backend.comm.Constants;
import com.avos.backend.comm.EventCallback;
import com.avos.backend.comm.GlobalInformation;
import com.avos.backend.logic.CloudWatch;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.zookeeper.WatchedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericTaskManager extends DefaultWatcher implements EventCallback {

	private static Logger logger = LoggerFactory.getLogger(GenericTaskManager.class);

	/**
	 * Slot names are this prefix plus an index, such as node-0 and node-1.
	 */
	private String taskNodePrefix = Constants.NODE_PREFIX;
	private InternalInfo internalInfo = new InternalInfo();

	/**
	 * Child names from the last reload, replaced as a whole. It is null until the first successful
	 * read, but acquireTask reaches it only after globalConfig, which is set together with it, is
	 * non-null.
	 */
	private volatile List<String> children = null;
	/**
	 * Set once a slot is claimed and cleared by afterStop. It ends the acquireTask loop.
	 */
	private volatile boolean serveAsNormal = false;

	/**
	 * Index of the claimed slot, or -1 before any attempt. It is assigned before each create, so a
	 * failed attempt leaves the last index tried.
	 */
	protected volatile int currentTaskIndex = -1;
	protected volatile GlobalInformation globalConfig = null;


	/**
	 * Serialised as JSON into the claimed slot node: host name, claim start time and details.
	 */
	protected static class InternalInfo {

		private String hostname = "";
		private String beginTime = "";
		private String details = "";

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public String getBeginTime() {
			return beginTime;
		}

		public void setBeginTime() {
			beginTime = new Date().toString();
		}

		public String getDetails() {
			return details;
		}

		public void setDetails(String details) {
			this.details = details;
		}

		public String getGson() {
			GsonBuilder builder = new GsonBuilder();
			return builder.create().toJson(this);
		}
	}


	/**
	 * Registers itself as the callback so events reach handle. WatchType.All makes the keeper set
	 * both watches.
	 */
	public GenericTaskManager() {
		super();
		this.setCallback(this);
		this.setWatchType(WatchType.All);
		this.internalInfo.setHostname(CloudWatch.generateMyHostname());
	}

	public GenericTaskManager(String zkAddress, String path) {
		super(zkAddress, path);
		this.setCallback(this);
		this.setWatchType(WatchType.All);
		this.internalInfo.setHostname(CloudWatch.generateMyHostname());
	}

	public int getCurrentTaskIndex() {
		return currentTaskIndex;
	}

	public void setCurrentTaskIndex(int currentTaskIndex) {
		this.currentTaskIndex = currentTaskIndex;
	}

	public GlobalInformation getGlobalConfig() {
		return globalConfig;
	}

	public void setGlobalConfig(GlobalInformation globalConfig) {
		this.globalConfig = globalConfig;
	}

	/**
	 * Called from DefaultWatcher.process while the mutex is held. The connection state is checked
	 * before the event type, so a Disconnected or Expired event is never treated as a node change.
	 */
	@Override
	public void handle(WatchedEvent eventData) {
		// After close the session is null, so late events are ignored.
		if (null == zk) {
			return;
		}

		Event.KeeperState state = eventData.getState();

		if (Event.KeeperState.Disconnected == state) {
			handleDisconnect(eventData);
		} else if (Event.KeeperState.Expired == state) {
			handleExpired(eventData);
		} else if (eventData.getType() == Event.EventType.NodeDataChanged) {
			handleDataChanged(eventData);
		} else if (eventData.getType() == Event.EventType.NodeChildrenChanged) {
			handleChildrenChanged(eventData);
		}

	}


	/**
	 * Order matters: acquireTask needs globalConfig and children, which this load provides. It
	 * blocks until a slot is claimed, and the claimed path is discarded.
	 */
	public void beforeStart() {
		// connect to zk
		this.connect();
		synchronized (mutex) {
			generateGlobalInfo();
		}
		this.acquireTask();
	}

	/**
	 * Cleared first so that isServing and needRetry report false while the session closes.
	 */
	public void afterStop() {
		this.serveAsNormal = false;
		this.close();
	}

	/**
	 * Uncertainly counts as serving, so a plain disconnect keeps work going while the client
	 * reconnects. Only expiry stops it.
	 */
	public boolean isServing() {
		return serveAsNormal && (getConnectState() == ConnectState.Connected 
				|| getConnectState() == ConnectState.Uncertainly);
	}

	/**
	 * True only when a slot was claimed but the session has since expired.
	 */
	public boolean needRetry() {
		return serveAsNormal && getConnectState() == ConnectState.Disconnect;
	}

	/**
	 * With no session it does nothing. If the node has no data, the previous globalConfig and
	 * children are kept.
	 */
	private void generateGlobalInfo() {
		if (null == zk) {
			return;
		}
		byte[] content = Utils.readData(zk, path);
		if (null == content) {
			logger.warn("can't read any data from node:" + path);
		} else {
			globalConfig = GlobalInformation.getInstance(new String(content));
			children = Utils.getChildren(zk, path);
			logger.info("get GlobalConfig for path:{} with data={}", path, new String(content));

			StringBuilder sb = new StringBuilder();
			for (String node : children) {
				sb.append(node.trim() + ", ");
			}
			logger.info("get GlobalConfig for path:{} with children={}", path, sb.toString());
		}
	}

	/**
	 * Each pass sleeps 3 s, then under the mutex compares the expected count with the current
	 * children and tries the free indexes in order. Example: expected "3" and children [node-0,
	 * node-2] give size 2 < 3; index 0 is taken, so it creates path/node-1 and sets the index to
	 * 1. A non-numeric count throws NumberFormatException out of this method.
	 */
	public String acquireTask() {
		long counter = 0;
		while (!serveAsNormal) {
			try {
				Thread.sleep(3000);
				++counter;
				// 60 passes of 3 s each log one waiting line about every three minutes.
				if ((counter % 60L) == 0L) {
					logger.info("all nodes is living, waiting...");
				}
			} catch (InterruptedException ex) {
				logger.warn("Exception occurred. cause: {}", ex.getMessage());
			}

			synchronized (mutex) {
				// firstly, obtain the global information, especially for the number of nodes
				String nodeNumberStr = null == globalConfig ? null : globalConfig.getExpectedNodes();
				if (null == nodeNumberStr || nodeNumberStr.isEmpty()) {
					logger.warn("expected Node number is invalid, waiting...");
					continue;
				}
				int nodeNumber = Integer.parseInt(nodeNumberStr);
				// Every child counts toward the limit, whatever its name. A full group keeps
				// polling until a child-change reload shows a free slot.
				if (children.size() >= nodeNumber) {
					continue;
				}

				Set<String> childrenSet = new HashSet<String>();
				for (String node : children) {
					childrenSet.add(node);
				}
				internalInfo.setBeginTime();

				// find a serial node number which is absent now
				String nodeName = "";
				for (int i = 0; i < nodeNumber; ++i) {
					nodeName = taskNodePrefix + i;
					if (childrenSet.contains(nodeName)) {
						logger.info("working node {} is running.", nodeName);
						continue;
					}
					byte[] data = internalInfo.getGson().getBytes();
					// Each attempt writes the same payload, stamped once with this pass's begin
					// time.
					currentTaskIndex = i;
					String nodePath = path + "/" + nodeName;
					// A null result means the create failed, for example because another instance
					// took this slot since the last reload. The loop then tries the next index.
					String result = Utils.create(zk, nodePath, data, false);

					if (null != result) {
						logger.info("successful acquired task @" + nodePath
								+ " with data=" + new String(data));
						// Resets the state to Connected, clearing any Uncertainly left by an
						// earlier disconnect.
						setConnectState(ConnectState.Connected);
						serveAsNormal = true;
						return result;
					} else {
						logger.warn("failed to acquire task @{}", nodePath);
					}
				}
			}
		}

		// Reached only when serveAsNormal is already true, so a second call after claiming returns
		// null at once.
		return null;
	}


	/**
	 * Uncertainly leaves isServing true and needRetry false.
	 */
	protected void handleDisconnect(WatchedEvent event) {
		logger.warn("Disconnect Event occurred. sessionID={}, setConnectState with {}", zk.getSessionId(), ConnectState.Uncertainly);
		setConnectState(ConnectState.Uncertainly);
	}

	/**
	 * Disconnect also makes the watch keeper exit and turns needRetry true.
	 */
	protected void handleExpired(WatchedEvent event) {
		logger.warn("Expired Event occurred. sessionID={}, setConnectState with {}", zk.getSessionId(), ConnectState.Disconnect);
		setConnectState(ConnectState.Disconnect);
	}

	/**
	 * Reloads the group data and compares it with the claimed slot. Example: holding node-2 when
	 * expectedNodes drops to 2 gives 2 >= 2, and the mismatch is only logged; the state is not
	 * changed. With no claim (-1) nothing is logged.
	 */
	protected void handleDataChanged(WatchedEvent event) {
		generateGlobalInfo();
		String expectedNodesStr = null == globalConfig ? null : globalConfig.getExpectedNodes();
		if (null == expectedNodesStr || expectedNodesStr.isEmpty()) {
			return;
		}
		int expectedNodes = Integer.parseInt(expectedNodesStr);
		if (currentTaskIndex >= expectedNodes) {
			logger.info("taskIndex={}, expectedNodes={}, forward to retry", currentTaskIndex, expectedNodes);
		}
	}

	/**
	 * Refreshes children so that acquireTask sees freed or newly taken slots.
	 */
	protected void handleChildrenChanged(WatchedEvent event) {
		generateGlobalInfo();
	}



}
