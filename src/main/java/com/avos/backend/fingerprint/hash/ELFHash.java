/*
 * ELF-style string hash that shifts left four bits and adds each character, and whenever bits 28
 * to 31 are set, XORs them down into bits 4 to 7 and clears them.
 */
package com.avos.backend.fingerprint.hash;

import com.avos.backend.fingerprint.StringHash;

public class ELFHash implements StringHash {
  @Override
  public long eval(String word) {
	long hash = 0;
    long x = 0;
    for(int i = 0; i < word.length(); i++) {
        hash = (hash << 4) + word.charAt(i);
        if((x = hash & 0xF0000000L) != 0) {
            hash ^= (x >> 24);
            hash &= ~x;
        }
    }
    return hash;
  }
}
