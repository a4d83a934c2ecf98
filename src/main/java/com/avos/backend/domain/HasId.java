/*
 * Marks entities that expose an integer primary key.
 */
package com.avos.backend.domain;

public interface HasId {
	int getId();
}
