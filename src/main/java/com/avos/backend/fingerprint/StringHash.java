/*
 * Maps a string to a 64-bit value; SimilarityHasher loads an implementation by class name.
 */
package com.avos.backend.fingerprint;

public interface StringHash
{
	public long eval(String text);
}
