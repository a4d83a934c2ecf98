/*
 * Folds each UTF-16 char of a string into a 64-bit hash. Products wrap modulo 2^64, and an empty
 * string returns the start value.
 */
package com.avos.backend.fingerprint.hash;

import com.avos.backend.fingerprint.StringHash;

/* 64-bit FNV-1 hash. */
public class FNVHash implements StringHash {
  @Override
  public long eval(String word) {
    long hash = 0xcbf29ce484222325L;
    for(int i = 0; i < word.length(); i++) {
        hash = (hash * 0x100000001b3L) ^ word.charAt(i);
    }
    return hash;
  }
}
