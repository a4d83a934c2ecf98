/*
 * Outcome of a fetch, stored by name in Content.
 */
package com.avos.backend.domain.fetcher;

public enum FetchResult {
	SUCCESS, FAILED
}
