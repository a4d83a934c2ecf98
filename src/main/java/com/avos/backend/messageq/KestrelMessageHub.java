/*
 * Implements MessageHub with empty bodies: init and enqueue do nothing, and dequeue returns null
 * for every topic.
 */
package com.avos.backend.messageq;

import javax.annotation.PostConstruct;

public class KestrelMessageHub implements MessageHub {

    @PostConstruct
    @Override
    public void init() {
        
    }

    public void enqueue(String topic, String msg) {
        
    }

    public String dequeue(String topic, int timeout) {
        return null;
    }
    
}
