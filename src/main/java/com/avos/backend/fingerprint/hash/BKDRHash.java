/*
 * Polynomial string hash that multiplies the running value by 1313131 and adds each character,
 * letting long overflow wrap; an empty string gives 0.
 */
package com.avos.backend.fingerprint.hash;

import com.avos.backend.fingerprint.StringHash;

public class BKDRHash implements StringHash {
  @Override
  public long eval(String word) {
    long seed = 1313131;
    long hash = 0;
    for(int i = 0; i < word.length(); i++) {
        hash = (hash * seed) + word.charAt(i);
    }
    return hash;
  }
}
