/*
 * Wraps single ZooKeeper client calls (stat lookup, existence check, node creation, data read and
 * child listing) so that none of them throws. Each one first returns null or false for a null
 * client or a null or empty path, then makes one call with watching turned off. A KeeperException
 * or InterruptedException is logged as a warning and turned into that same null or false result,
 * so a caller cannot tell a missing node from a failed call.
 */
package com.avos.backend.comm.zk;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	
	public static Logger logger = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Only null and the empty string fail here; a blank path such as " " passes and is left for
	 * ZooKeeper to reject.
	 */
	public static boolean validString(String path) {
		if (null == path) {
			return false;
		}
		if (path.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public static Stat getStat(ZooKeeper zk, String path) {
		if (null == zk) {
			return null;
		}
		if (!validString(path)) {
			return null;
		}
		
		try {
			// exists returns null for a missing node, so a null result here covers bad input, a
			// missing node and a caught error alike.
			return zk.exists(path, false);
		} catch (KeeperException ex) {
			logger.warn("encounter KeeperException: " + ex.getMessage());
		} catch (InterruptedException ex) {
			logger.warn("encounter InterruptedException: " + ex.getMessage());
		}
		
		return null;
	}
	
	public static boolean isExisted(ZooKeeper zk, String path) {
		if (null == zk) {
			return false;
		}
		if (!validString(path)) {
			return false;
		}
		
		try {
			Stat stat = zk.exists(path, false);
			return (stat != null) ? true : false;
		} catch (KeeperException ex) {
			logger.warn("encounter KeeperException: " + ex.getMessage());
		} catch (InterruptedException ex) {
			logger.warn("encounter InterruptedException: " + ex.getMessage());
		}
		
		return false;
	}
	
    public static String create(ZooKeeper zk, String path, byte[] data, boolean persist) {
		if (null == zk) {
			return null;
		}
		if (!validString(path)) {
			return null;
		}

		String result = null;
		try {
			if (persist) {
				// Persistent nodes outlive the session, while ZooKeeper removes ephemeral ones
				// when the creating session ends; the returned string is the path the server
				// created.
				result = zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} else {
				result = zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}
			return result;
		} catch (KeeperException ex) {
			logger.warn("encounter KeeperException: " + ex.getMessage());
		} catch (InterruptedException ex) {
			logger.warn("encounter InterruptedException: " + ex.getMessage());
		}

		return null;
    }
    
    public static byte[] readData(ZooKeeper zk, String path) {
		if (null == zk) {
			return null;
		}
		if (!validString(path)) {
			return null;
		}
		
		try {
			// The Stat from exists is handed to getData to be filled in; if the node is missing,
			// getData throws NoNodeException, which is caught below and yields null.
			Stat stat = zk.exists(path, false);
			return zk.getData(path, false, stat);
		} catch (KeeperException ex) {
			logger.warn("encounter KeeperException: " + ex.getMessage());
		} catch (InterruptedException ex) {
			logger.warn("encounter InterruptedException: " + ex.getMessage());
		}
		
		return null;
    }
    
    /**
     * return all the children of the parent
     * @param path path of parent node to return
     * @return list of children
     */
    public static List<String> getChildren(ZooKeeper zk, String path) {
		if (null == zk) {
			return null;
		}
		if (!validString(path)) {
			return null;
		}
		
		try {
			// ZooKeeper returns the child names relative to path, not full paths, and in no
			// promised order.
			return zk.getChildren(path, false);
		} catch (KeeperException ex) {
			logger.warn("encounter KeeperException: " + ex.getMessage());
		} catch (InterruptedException ex) {
			logger.warn("encounter InterruptedException: " + ex.getMessage());
		}
		
		return null;
    }

}
