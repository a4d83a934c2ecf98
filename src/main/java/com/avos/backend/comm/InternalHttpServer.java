/*
 * Wraps an embedded Jetty server that has a bounded thread pool and one root context. Servlets are
 * registered with addServlet. run starts the server and then blocks until Jetty stops, so it is
 * meant to run on its own thread.
 */
package com.avos.backend.comm;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalHttpServer implements Runnable {

	Logger logger = LoggerFactory.getLogger(InternalHttpServer.class.getName());
	private Server server = null;
	private Context root = null;

	public InternalHttpServer(int port, int maxThreads) {
		server = new Server(port);
		server.setThreadPool(new QueuedThreadPool(maxThreads));
		// Every servlet added later shares this context mounted at "/", with HTTP sessions
		// enabled.
		root = new Context(server, "/", Context.SESSIONS);
	}

	public void addServlet(ServletHolder servlet, String path) {
		root.addServlet(servlet, path);
	}

	@Override
	public void run() {
		try {
			server.start();
			server.join();
		} catch (Exception ex) {
			logger.warn(ex.getMessage());
		}
	}

	/**
	 * Runs a server on port 8765 with 10 threads and no servlets.
	 */
	public static void main(String[] args) {
		InternalHttpServer server = new InternalHttpServer(8765, 10);
		Thread listen = new Thread(server);
		listen.start();
	}

}
