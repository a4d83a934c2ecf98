/*
 * Contract for publishing a batch of metric items under one namespace.
 */
package com.avos.backend.metrics;

import java.util.List;

public interface Emitter {

	public void emit(List<BasicDatum> items, String namespace);
}
