/*
 * Command-line bootstrap that makes sure the ZooKeeper tree under the root exists before sharders
 * and fetchers start. main reads the cluster address and group settings from
 * zookeeper-env.properties on the classpath. It builds one GlobalInformation JSON for sharders and
 * one for fetchers, then calls checkAndCreate. That method opens its own session and waits on the
 * mutex until process flags the connection. It creates the root, sharder and fetcher nodes only
 * where they are missing, then closes the session.
 */
package com.avos.backend.comm.zk;

import com.avos.backend.comm.Constants;
import com.avos.backend.comm.GlobalInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvSetupApp implements Watcher {

	private static Logger logger = LoggerFactory
			.getLogger(EnvSetupApp.class);

	/**
	 * Property keys read by main. Only the address key has no default.
	 */
	private static final String ZKCLUSTER_KEY = "zkClusterAddress";
	private static final String REDISQUEUE_CAPACITY_KEY = "zkRedisQueueCapacity";
	private static final String EXPECTED_SHARDER_KEY = "zkExpectedSharderNodes";
	private static final String EXPECTED_FETCHER_KEY = "ExpectedFetcherNodes";
	private static final String ROOT = Constants.AVOS_ROOT;
	/**
	 * Fixed text stored as the root node's data when the root is created.
	 */
	private static final String ROOT_DATA = "AVOS - discover, share, collect the internet";
	private static final String SHARDER_NODE = Constants.SHARDER_CONF_PATH;
	private static final String FETCHER_NODE = Constants.FETCHER_CONF_PATH;

	protected final Object mutex = new Object();
	private volatile boolean connected = false;
	private String zkAddress = "";
	private GlobalInformation sharderConfig = null;
	private GlobalInformation fetcherConfig = null;

	/**
	 * The only event acted on is the initial connection. Its notify wakes the single waiter in
	 * checkAndCreate, which holds the mutex while constructing the client, so the notify cannot be
	 * missed.
	 */
	@Override
	public synchronized void process(WatchedEvent event) {
		synchronized (mutex) {
			if (event.getState() == Event.KeeperState.SyncConnected && event.getType() == Event.EventType.None) {
				// We are in node Connected event
				logger.info("connect to zkCluster: {}", zkAddress);
				connected = true;
				mutex.notify();
			}
		}
	}

	public EnvSetupApp(String zkAddress, GlobalInformation sharderConfig,
			GlobalInformation fetcherConfig) {
		this.zkAddress = zkAddress;
		this.sharderConfig = sharderConfig;
		this.fetcherConfig = fetcherConfig;
	}

	/**
	 * Returns true when all three nodes exist or were created, and false after any exception.
	 * Nodes created before the failure stay in place. An existing node's data is never
	 * overwritten, so changed properties do not reach a node that is already there.
	 */
	public boolean checkAndCreate() {
		ZooKeeper zk = null;
		try {
			int timeout = 30000;
			synchronized (mutex) {
				zk = new ZooKeeper(zkAddress, timeout, this);
				// Waits with no timeout, so an unreachable cluster blocks here indefinitely.
				while (!connected) {
					logger.info("waiting for connection to be established");
					mutex.wait();
				}
			}

			// The root is handled first because ZooKeeper will not create a node whose parent is
			// missing.
			if (!Utils.isExisted(zk, ROOT)) {
				Utils.create(zk, ROOT, ROOT_DATA.getBytes(), true);
				logger.info("create node:{} with data: {}", ROOT, ROOT_DATA);
			} else {
				logger.info("node is existed. path={}", ROOT);
			}

			if (!Utils.isExisted(zk, SHARDER_NODE)) {
				Utils.create(zk, SHARDER_NODE, sharderConfig.getGson()
						.getBytes(), true);
				logger.info("create node:{} with data: {}", SHARDER_NODE,
						sharderConfig.getGson());
			} else {
				logger.info("node is existed. path={}", SHARDER_NODE);
			}

			if (!Utils.isExisted(zk, FETCHER_NODE)) {
				Utils.create(zk, FETCHER_NODE, fetcherConfig.getGson()
						.getBytes(), true);
				logger.info("create node:{} with data: {}", FETCHER_NODE,
						fetcherConfig.getGson());
			} else {
				logger.info("node is existed. path={}", FETCHER_NODE);
			}
		} catch (Exception ex) {
			logger.warn("exception occurred. cause: {}", ex.getMessage());
			return false;
		} finally {
			// The session is closed on success and on failure. A failure while closing is ignored
			// so the computed result stands.
			if (null != zk) {
				try {
					zk.close();
				} catch (Exception ex) {
					;
				}
			}
		}
		return true;
	}

	/**
	 * If the properties file is absent, the stream is null and load throws a NullPointerException,
	 * which the IOException handler does not catch.
	 */
	public static void main(String[] args) {
		Properties prop = new Properties();
		InputStream is = EnvSetupApp.class.getClassLoader()
				.getResourceAsStream("zookeeper-env.properties");
		try {
			prop.load(is);
			String zkAddress = prop.getProperty(ZKCLUSTER_KEY);
			// Each count and the capacity default to "1" when absent. Both groups receive the same
			// queue capacity.
			String redisQueueCapacity = prop.getProperty(REDISQUEUE_CAPACITY_KEY,"1");
			String expectedSharderNum = prop.getProperty(EXPECTED_SHARDER_KEY,"1");
			String expectedFetcherNum = prop.getProperty(EXPECTED_FETCHER_KEY,"1");

			GlobalInformation sharderConfig = new GlobalInformation();
			sharderConfig.setExpectedNodes(expectedSharderNum);
			sharderConfig.setQueueCapacity(redisQueueCapacity);

			GlobalInformation fetcherConfig = new GlobalInformation();
			fetcherConfig.setExpectedNodes(expectedFetcherNum);
			fetcherConfig.setQueueCapacity(redisQueueCapacity);

			logger.info("read config from properties with zkAddress="
					+ zkAddress + ", sharderConfig="
					+ sharderConfig.getGson() + ", fetcherConfig="
					+ fetcherConfig.getGson());
			EnvSetupApp app = new EnvSetupApp(zkAddress, sharderConfig, fetcherConfig);
			// The boolean result is ignored, so a failure shows only in the log.
			app.checkAndCreate();
		} catch (IOException ex) {
			logger.warn("exception occurred. cause: {}", ex.getMessage());
		}
	}

}
