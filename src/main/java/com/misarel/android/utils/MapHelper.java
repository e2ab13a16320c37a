/*
 * Wraps a map and reads values by key with fallbacks. Each opt method turns the value into a
 * string with String.valueOf and parses it, returning the default when the key is missing, the
 * value is null or parsing fails.
 */
package com.misarel.android.utils;

import java.util.Map;

public class MapHelper {
	private Map<? extends Object, ? extends Object> target;

	public MapHelper(Map<? extends Object, ? extends Object> target) {
		this.target = target;
	}

	public String optString(Object key, String defaultValue) {
		Object value = getValue(key, null);
		if (value == null) {
			return defaultValue;
		}
		return String.valueOf(value);
	}
	
	public Double optDouble(Object key, Double defaultValue) {
		String value = optString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Double.valueOf(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Integer optInt(Object key, Integer defaultValue) {
		String value = optString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Parses as a double and then truncates, so "3.7" gives 3 and "-2.9" gives -2.
			return Double.valueOf(value).intValue();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Long optLong(Object key, Long defaultValue) {
		String value = optString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Long.valueOf accepts only whole numbers, so "3.0" returns the default.
			return Long.valueOf(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Object key, T defaultValue) {
		// A null map yields null, not defaultValue; the opt methods still return their own
		// default, because they pass null here.
		if (target == null) {
			return null;
		}
		Object value = target.get(key);
		if (value == null) {
			return defaultValue;
		}
		// The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
		// the result, not here.
		return (T) value;
	}
}
