/*
 * Abstract queue base whose default enqueue ignores the message and whose dequeue returns null.
 */
package com.avos.backend.messageq;

import com.avos.backend.comm.Constants;

public abstract class CommonMessageQueue {

	private Constants.QueueType type;

	public void enqueue(String msg) {

	}

	public String dequeue() {
		return null;
	}

}
