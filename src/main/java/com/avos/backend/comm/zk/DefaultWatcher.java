/*
 * Keeps one ZooKeeper session and re-arms watches on a single path. connect opens the session and
 * blocks until process sees the SyncConnected event, then starts a WatchKeeper thread. The keeper
 * sets data and/or child watches as selected by the watchType bitmask, then waits on the shared
 * mutex. process records each event, marks the connection, calls the optional callback and
 * notifies the mutex, which wakes the keeper to re-register the one-shot watches. close marks the
 * state Disconnect, closes the session and joins the keeper.
 */
package com.avos.backend.comm.zk;

import com.avos.backend.comm.EventCallback;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWatcher implements Watcher {

	private static Logger logger = LoggerFactory
			.getLogger(DefaultWatcher.class);

	public static enum ConnectState {
		Unknown(-100), Connected(0), Disconnect(1), Uncertainly(2);

		private final int value;

		private ConnectState(int value) {
			this.value = value;
		}
	}

	/**
	 * Values are bit flags: All (3) is DataChange (1) plus ChildrenChange (2), and the keeper
	 * tests each bit separately.
	 */
	public static enum WatchType {
		None(0), DataChange(1), ChildrenChange(2), All(3);

		private final int value;

		private WatchType(int value) {
			this.value = value;
		}
	}

	protected ZooKeeper zk = null;
	protected final Object mutex = new Object();
	protected EventCallback callback = null;
	protected WatchType watchType = WatchType.None; // default no path to watch
	protected String zkAddress = "";
	protected String path = "";
	protected WatchedEvent currentEvent = null;

	// state about the connection with zk
	protected volatile ConnectState state = ConnectState.Unknown;

	/**
	 * Cleared by close. The keeper then returns without logging its exit message.
	 */
	private volatile boolean threadIsRunning = false;
	protected Thread watcher = null;

	/**
	 * Background loop that keeps watches registered for as long as the session is usable. It waits
	 * on the mutex between events.
	 */
	private class WatchKeeper implements Runnable {

		@Override
		public void run() {
			while (true) {
				if (!threadIsRunning) {
					return;
				}
				// Expiry or close sets Disconnect. That ends the loop for good, and a new connect
				// is needed to start another keeper.
				if (state == ConnectState.Disconnect) {
					break;
				}
				try {
					// For states such as Unknown or Uncertainly, continue still runs the finally
					// block. The loop therefore polls once per second until the state is Connected
					// again.
					if (state != ConnectState.Connected) {
						logger.info(
								"connection is invalid. state={}", state);
						continue;
					}

					// Holding the mutex keeps process and close from changing zk or notifying
					// while the watches are being set.
					synchronized (mutex) {
						// DataChange or ChildrenChange
						String watchMessage = "";
						if ((watchType.value & WatchType.DataChange.value) == WatchType.DataChange.value) {
							watchMessage += "DataChange ";
							// The data watch is set only when the node exists. A missing path
							// still reaches getChildren below, which throws a KeeperException that
							// is logged before the next retry.
							Stat stat = Utils.getStat(zk, path);
							if (null != stat) {
								zk.getData(path, true, stat);
							}
						}
						if ((watchType.value & WatchType.ChildrenChange.value) == WatchType.ChildrenChange.value) {
							watchMessage += "ChildrenChange ";
							zk.getChildren(path, true);
						}
						if (watchMessage.isEmpty()) {
							watchMessage = "None Event";
						}

						logger.info("begin to watch at " + path
								+ " focused on " + watchMessage);
						// Releases the mutex until process or close calls notifyAll. The loop then
						// sleeps a second and registers the watches again.
						mutex.wait();
					}
				} catch (KeeperException ex) {
					logger.warn("encounter KeeperException: " + ex.getMessage());
				} catch (InterruptedException ex) {
					logger.warn("encounter InterruptedException: "
							+ ex.getMessage());
				} finally {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						logger.warn("exception occurred. cause:{}",
								ex.getMessage());
					}
				}
			}
			logger.info("EventWatchKeeper exit due to ConnectState=Disconnect");
		}
	}

	public DefaultWatcher() {
		super();
	}

	public DefaultWatcher(String zkAddress, String path) {
		super();
		this.zkAddress = zkAddress;
		this.path = path;
	}

	public void setZkAddress(String zkAddress) {
		this.zkAddress = zkAddress;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public WatchedEvent getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(WatchedEvent currentEvent) {
		this.currentEvent = currentEvent;
	}

	public EventCallback getCallback() {
		return callback;
	}

	public void setCallback(EventCallback callback) {
		this.callback = callback;
	}

	public void setWatchType(WatchType type) {
		this.watchType = type;
	}

	public ConnectState getConnectState() {
		return state;
	}

	public void setConnectState(ConnectState state) {
		this.state = state;
	}

	public boolean isConnected() {
		return state == ConnectState.Connected;
	}

	public ZooKeeper getZooKeeper() {
		return zk;
	}

	/**
	 * Blocks until the session is connected and then starts the watch keeper. An IOException or an
	 * interrupt is rethrown as a RuntimeException.
	 */
	public void connect() {
		try {
			logger.info("connecting to zkAddress: {}", zkAddress);
			// Session timeout in milliseconds, 30000 unless this system property is set. A
			// non-numeric value throws NumberFormatException out of connect.
			String sTimeout = System.getProperty("zk.session.timeout");
			int timeout = 30000;
			if (null != sTimeout && !sTimeout.isEmpty()) {
				timeout = Integer.parseInt(sTimeout);
			}
			// The mutex is held from construction until wait releases it. process needs the same
			// lock, so the connected event cannot be handled, and its notify lost, before this
			// thread is waiting.
			synchronized (mutex) {
				zk = new ZooKeeper(zkAddress, timeout, this);
				// Re-checks after each wake-up because process notifies on every event, not only
				// on connect. There is no timeout, so an unreachable cluster blocks here.
				while (state != ConnectState.Connected) {
					logger.info("waiting for connection to be established");
					mutex.wait();
				}
			}
			logger.info("connected to zkAddress " + zkAddress
					+ " with session id " + zk.getSessionId() + " and timeout "
					+ timeout);
			// Set before the thread starts, otherwise the keeper's first check would return at
			// once.
			threadIsRunning = true;
			watcher = new Thread(new WatchKeeper(), "EventWatchKeeper");
			watcher.start();
			Thread.sleep(1000);
		} catch (IOException ex) {
			logger.warn("Failed to connect to zookeeper, IOException: {}",
					ex.getMessage());
			throw new RuntimeException(ex);
		} catch (InterruptedException ex) {
			logger.warn(
					"Failed to connect to zookeeper, InterruptedException: {}",
					ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Does nothing if there is no session. Setting Disconnect first makes the keeper leave its
	 * loop once it is woken.
	 */
	public void close() {
		synchronized (mutex) {
			if (null == zk) {
				return;
			}

			// first set ConnectionState = Disconnect
			setConnectState(ConnectState.Disconnect);
			// Any exception in this block is logged, and the steps after the failing call are
			// skipped.
			try {
				Stat stat = Utils.getStat(zk, path);
				if (null != stat) {
					zk.getData(path, false, stat);
					zk.getChildren(path, false);
				}

				zk.close();
				zk = null;
				logger.info("close connection to zkAddress {}", zkAddress);
				threadIsRunning = false;
				mutex.notifyAll();
			} catch (Exception ex) {
				logger.warn("Exception occurred while close. cause: {}", ex);
			}
		}
		// The join happens outside the mutex because the keeper must reacquire that lock to return
		// from wait. Joining while holding it would never finish.
		try {
			watcher.join();
		} catch (Exception ex) {
			logger.warn("Exception occurred while close. cause: {}",
					ex.getMessage());
		}
	}

	/**
	 * Runs on ZooKeeper's event thread. It takes both this object's monitor and the mutex, so
	 * callbacks run one at a time and under the same lock as the keeper.
	 */
	@Override
	public synchronized void process(WatchedEvent event) {
		logger.info("Received zk event: {}", event);
		synchronized (mutex) {
			currentEvent = event;
			// Only the initial SyncConnected event with no node type sets Connected here. Other
			// state changes are left to the callback.
			if (event.getState() == Event.KeeperState.SyncConnected
					&& event.getType() == Event.EventType.None) {
				// We are in node Connected event
				state = ConnectState.Connected;
			}
			if (null != callback) {
				callback.handle(event);
			}

			// Wakes both connect, which is waiting for Connected, and the keeper, which must
			// re-arm its watches.
			mutex.notifyAll();
		}
	}

}
