/*
 * Sends metric data points as LWES events over UDP multicast. The address, port, TTL and
 * event-schema path are set through setters, then initialize, run after construction, configures
 * the MulticastEventEmitter this instance holds. emit turns each datum into one CommonEvent on
 * that emitter, and destroy shuts it down.
 */
package com.avos.backend.metrics;

import java.net.InetAddress;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.lwes.Event;
import org.lwes.emitter.MulticastEventEmitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MulticaseEmitter implements Emitter {

    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private String address;
    private int port;
    private int ttl;
    private String esfPath;

    private MulticastEventEmitter emitter = new MulticastEventEmitter();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public String getEsfPath() {
        return esfPath;
    }

    public void setEsfPath(String esfPath) {
        this.esfPath = esfPath;
    }

    /**
     * All four properties must already be set; any failure here, such as an unresolvable address,
     * is only logged, so the bean is still created and later emit calls go to an emitter whose
     * setup did not complete.
     */
    @PostConstruct
    public void initialize() {
        try {
            emitter.setMulticastAddress(InetAddress.getByName(address));
            emitter.setMulticastPort(port);
            emitter.setTimeToLive(ttl);
            // The schema file is looked up on the system class loader's classpath, not on the file
            // system.
            emitter.setESFInputStream(ClassLoader.getSystemResourceAsStream(esfPath));
            emitter.initialize();
        } catch (Exception ex) {
            logger.error("failed to initialize MulticastEventEmitter, cause: " + ex.getMessage());
        }
    }

    @PreDestroy
    public void destroy() {
        try {
            emitter.shutdown();
        } catch (Exception ex) {
            logger.warn("failed to shutdown MulticastEmitter. cause: " + ex.getMessage());
        }
    }

    /**
     * Sends one event per datum, all tagged with the same namespace, with the value sent in its
     * string form. The first exception, including a null list, is logged once and skips the
     * remaining items, while items emitted before it have already gone out.
     */
    @Override
    public void emit(List<BasicDatum> items, String namespace) {
        try {
            for (BasicDatum item : items) {
                Event e = emitter.createEvent("CommonEvent", false);
                e.setString("namespace", namespace);
                e.setString("hostname", item.getHostname());
                e.setString("dimension", item.getKey());
                e.setString("value", item.getValue().toString());
                emitter.emit(e);
            }

        } catch (Exception ex) {
            logger.warn("failed to send event, cause: " + ex.getMessage());
        }
    }
}
