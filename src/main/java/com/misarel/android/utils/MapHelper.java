package com.misarel.android.utils;

import java.util.Map;

public class MapHelper {
	private Map<? extends Object, ? extends Object> target;

	public MapHelper(Map<? extends Object, ? extends Object> target) {
		this.target = target;
	}

	public String optString(Object key, String defaultValue) {
		Object e = getValue(key, null);
		if (e == null) {
			return defaultValue;
		}
		return String.valueOf(e);
	}
	
	public Double optDouble(Object key, Double defaultValue) {
		String e = optString(key, null);
		if (e == null) {
			return defaultValue;
		}
		try {
			return Double.valueOf(e);
		} catch (Exception e2) {
			return defaultValue;
		}
	}

	public Integer optInt(Object key, Integer defaultValue) {
		String e = optString(key, null);
		if (e == null) {
			return defaultValue;
		}
		try {
			return Double.valueOf(e).intValue();
		} catch (Exception e2) {
			return defaultValue;
		}
	}

	public Long optLong(Object key, Long defaultValue) {
		String e = optString(key, null);
		if (e == null) {
			return defaultValue;
		}
		try {
			return Long.valueOf(e);
		} catch (Exception e2) {
			return defaultValue;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Object key, T defaultValue) {
		if (target == null) {
			return null;
		}
		Object e = target.get(key);
		if (e == null) {
			return defaultValue;
		}
		return (T) e;
	}
}
