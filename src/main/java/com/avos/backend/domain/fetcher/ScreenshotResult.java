/*
 * Outcome of a screenshot capture, stored by name in AvScreenshot.
 */
package com.avos.backend.domain.fetcher;

public enum ScreenshotResult {
	SUCCESS, FAILED
}
