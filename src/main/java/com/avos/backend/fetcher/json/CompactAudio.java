/*
 * Holds only the URL of an audio item, in a package-private field.
 */
package com.avos.backend.fetcher.json;

public class CompactAudio
 {
   String url;
 }
