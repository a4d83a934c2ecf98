/*
 * Receives LWES events over UDP and stores each CommonEvent as a document through Spring Data's
 * MongoTemplate. main reads the Mongo and listener settings from fetcher.properties, builds the
 * Mongo client and template, then registers an EventListener on a DatagramEventListener and keeps
 * the thread alive until it is interrupted. The handler and main share the static mongoTemplate,
 * and the handler ignores events while it is null.
 */
package com.avos.backend.metrics;

import com.avos.backend.Configuration;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import java.net.InetAddress;

import org.lwes.Event;
import org.lwes.listener.DatagramEventListener;
import org.lwes.listener.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.authentication.UserCredentials;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Sink multicast event to Mongodb
 */
public class MulticaseSinker {

    protected static Logger logger = LoggerFactory.getLogger(MulticaseSinker.class);

    /**
     * Keys looked up in fetcher.properties; every mongo.* key except username and password has a
     * matching default below.
     */
    private static final String LISTEN_ADDRESS = "lwes.address";
    private static final String LISTEN_PORT = "lwes.port";
    private static final String HOST_KEY = "mongo.host";
    private static final String PORT_KEY = "mongo.port";
    private static final String DATABASE_KEY = "mongo.database";
    private static final String USERNAME_KEY = "mongo.username";
    private static final String PASSWORD_KEY = "mongo.password";

    private static final String CONNPERHOST_KEY = "mongo.connectionsPerHost";
    private static final String THREADSALLOWED_KEY = "mongo.threadsAllowedToBlockForConnectionMultiplier";
    private static final String CONNTIMEOUT_KEY = "mongo.connectTimeout";
    private static final String MAXTIMEOUT_KEY = "mongo.maxWaitTime";
    private static final String SOCKETTIMEOUT_KEY = "mongo.socketTimeout";
    private static final String AUTORETRY_KEY = "mongo.autoConnectRetry";
    private static final String SOCKETKEEPALIVE_KEY = "mongo.socketKeepAlive";

    /**
     * Defaults are kept as strings because both getStringValue and getIntValue take their fallback
     * as a String here.
     */
    private static final String HOST_DEFAULTVALUE = "127.0.0.1";
    private static final String PORT_DEFAULTVALUE = "27017";
    private static final String DATABASE_DEFAULTVALUE = "meiwei";
    private static final String CONNPERHOST_DEFAULTVALUE = "8";
    private static final String THREADSALLOWED_DEFAULTVALUE = "4";
    private static final String CONNTIMEOUT_DEFAULTVALUE = "1000";
    private static final String MAXTIMEOUT_DEFAULTVALUE = "1500";
    private static final String SOCKETTIMEOUT_DEFAULTVALUE = "1500";
    private static final String AUTORETRY_DEFAULTVALUE = "true";
    private static final String SOCKETKEEPALIVE_DEFAULTVALUE = "true";

    /**
     * Assigned once in main before the listener is initialized and read by every handleEvent call.
     */
    private static MongoTemplate mongoTemplate = null;

    private static class EventListener implements EventHandler {
        /**
         * Only events named CommonEvent are stored; events with any other name are ignored.
         */
        @Override
        public void handleEvent(Event event) {
            // Drops events that arrive before main has assigned the template.
            if (null == mongoTemplate) {
                return;
            }
            try {
                String eventName = event.getEventName();
                // Attributes are read under the same names MulticaseEmitter writes, so the value
                // is stored in its string form.
                if (eventName.equals("CommonEvent")) {
                    CommonEvent e = new CommonEvent();
                    e.setNamespace(event.getString("namespace"));
                    e.setHostname(event.getString("hostname"));
                    e.setDimension(event.getString("dimension"));
                    e.setValue(event.getString("value"));

                    // Any exception from reading the attributes or saving is logged, and only that
                    // event is lost.
                    mongoTemplate.save(e);
                }
            } catch (Exception ex) {
                logger.warn("exception occurred, cause: " + ex);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * Runs the sinker as a standalone process and blocks until the thread is interrupted.
     */
    public static void main(String[] args) {

        Configuration config = new Configuration("fetcher.properties");

        String mongoHost = config.getStringValue(HOST_KEY, HOST_DEFAULTVALUE);
        int mongoPort = config.getIntValue(PORT_KEY, PORT_DEFAULTVALUE);
        String mongoDatabase = config.getStringValue(DATABASE_KEY, DATABASE_DEFAULTVALUE);
        // An empty username selects the constructor without credentials below.
        String mongoUsername = config.getStringValue(USERNAME_KEY, "");
        String mongoPassword = config.getStringValue(PASSWORD_KEY, "");

        int mongoConnPerHost = config.getIntValue(CONNPERHOST_KEY, CONNPERHOST_DEFAULTVALUE);
        int mongoAllowed = config.getIntValue(THREADSALLOWED_KEY, THREADSALLOWED_DEFAULTVALUE);
        int mongoConnTimeout = config.getIntValue(CONNTIMEOUT_KEY, CONNTIMEOUT_DEFAULTVALUE);
        int mongoMaxWaittime = config.getIntValue(MAXTIMEOUT_KEY, MAXTIMEOUT_DEFAULTVALUE);
        int mongoSocketTimeout = config.getIntValue(SOCKETTIMEOUT_KEY, SOCKETTIMEOUT_DEFAULTVALUE);
        String mongoAutoRetry = config.getStringValue(AUTORETRY_KEY, AUTORETRY_DEFAULTVALUE);
        String mongoKeepAlive = config.getStringValue(SOCKETKEEPALIVE_KEY, SOCKETKEEPALIVE_DEFAULTVALUE);

        String listenAddress = config.getStringValue(LISTEN_ADDRESS, "127.0.0.1");
        // No fallback is passed for the listen port, unlike every other setting.
        int listenPort = config.getIntValue(LISTEN_PORT);

        DatagramEventListener listener = new DatagramEventListener();
        try {
            ServerAddress addr = new ServerAddress(mongoHost, mongoPort);
            MongoOptions options = new MongoOptions();
            // fsync and maxAutoConnectRetryTime are fixed here rather than read from
            // configuration.
            options.fsync = true;
            // Flags become true only for the text "true" in any letter case; any other value, such
            // as "yes", gives false.
            options.socketKeepAlive = "true".equalsIgnoreCase(mongoKeepAlive);
            options.connectionsPerHost = mongoConnPerHost;
            options.autoConnectRetry = "true".equalsIgnoreCase(mongoAutoRetry);
            options.maxWaitTime = mongoMaxWaittime;
            options.socketTimeout = mongoSocketTimeout;
            options.connectTimeout = mongoConnTimeout;
            options.maxAutoConnectRetryTime = 3;
            options.threadsAllowedToBlockForConnectionMultiplier = mongoAllowed;
            Mongo mongo = new Mongo(addr, options);
            // Credentials are passed only when a username is set, and an empty password is then
            // sent as it is.
            mongoTemplate = mongoUsername.isEmpty() ? new MongoTemplate(mongo, mongoDatabase)
                    : new MongoTemplate(mongo, mongoDatabase, new UserCredentials(
                    mongoUsername,
                    mongoPassword));
            EventHandler myHandler = new EventListener();
            InetAddress address = InetAddress.getByName(listenAddress);
            listener.setAddress(address);
            listener.setPort(listenPort);
            listener.addHandler(myHandler);
            listener.initialize();

            System.out.println("begin to start multicast udp listener:");
            System.out.println("\t===listen address:" + listenAddress + ", port:" + listenPort);
            System.out.println("\t===mongo.host:" + mongoHost + ", mongo.port:" + mongoPort);
            System.out.println("\t===mongo.database:" + mongoDatabase);

            // An interrupt during sleep throws InterruptedException rather than ending the loop
            // normally, so it reaches the catch below and then the finally block.
            while (!Thread.interrupted()) {
                Thread.sleep(1000L);
            }
        } catch (Exception ex) {
            // Setup failures, such as an unresolvable listen address, are printed and main
            // proceeds to shutdown.
            ex.printStackTrace();
        } finally {
            // Shutdown runs on every exit path, including when setup failed before initialize, and
            // its own exceptions are printed rather than thrown.
            try {
                listener.shutdown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
