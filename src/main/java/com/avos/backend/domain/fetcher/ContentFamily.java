package com.avos.backend.domain.fetcher;

/* The file type of a content. */
public enum ContentFamily {
	HTML, JS, IMAGE, PDF
}
