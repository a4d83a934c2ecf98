package com.avos.backend.messageq;

import javax.annotation.PostConstruct;

public class KestrelMessageHub implements MessageHub {

    @PostConstruct
    @Override
    public void init() {
        
    }

    public void enqueue(String requestId) {
        
    }

    public String dequeue(int timeoutInMs) {
        return null;
    }
    
}
