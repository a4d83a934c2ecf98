/*
 * Topic-keyed messaging contract, where MODE tells an implementation whether it sends, receives or
 * does both.
 */
package com.avos.backend.messageq;

public interface MessageHub {
	public  enum MODE {
		Simplex_Read, Simplex_Write, Duplex
	};	
		
	public void init();
	
	public void enqueue(String topic, String msg);
	
	public String dequeue(String topic, int timeout);
}
