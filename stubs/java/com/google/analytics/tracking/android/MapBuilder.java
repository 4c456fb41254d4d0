/*
 * Stand-in for the Google Analytics v3 hit builder, which no registry serves: it gathers the fields it is
 * given into a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	/** The fields. */
	private final Map<String, String> fields = new HashMap<String, String>();

	/**
	 * Creates a builder for an app view hit.
	 *
	 * @return the builder
	 */
	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	/**
	 * Sets a field.
	 *
	 * @param name the field name
	 * @param value the value
	 * @return this builder
	 */
	public MapBuilder set(String name, String value) {
		fields.put(name, value);
		return this;
	}

	/**
	 * Builds the hit.
	 *
	 * @return the map of the fields given
	 */
	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
