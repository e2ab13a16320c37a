/*
 * Records named timestamps into one shared queue and, on dump, logs the time between each pair of
 * consecutive steps plus the total from first to last. It is disabled by default, so add and dump
 * do nothing until setEnabled(true). reset clears the queue whether or not it is enabled.
 */
package com.misarel.gsp.android;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PerformanceCounter {
	private static final String TAG = "PerformanceCounter";
	/**
	 * A concurrent queue, so steps can be added from several threads while dump iterates.
	 */
	private Queue<Entry> mQueue = new ConcurrentLinkedQueue<>();
	private boolean enabled = false;

	public void add(String step) {
		if (!enabled)
			return;
		Entry entry = new Entry();
		entry.step = step;
		entry.time = System.currentTimeMillis();
		mQueue.add(entry);
	}

	public void reset() {
		mQueue.clear();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Steps at 100, 130 and 180 ms log 30 ms and 50 ms, then a total of 80 ms.
	 */
	public void dump() {
		if (!enabled)
			return;
		Entry prev = null;
		Entry first = null;
		for (Entry entry : mQueue) {
			if (prev != null) {
				Log.d(TAG
						, String.format("From '%s' to '%s', cost %d ms"
								, prev.step
								, entry.step
								, entry.time - prev.time));
			}
			else {
				first = entry;
			}
			prev = entry;
		}

		// prev is non-null only when at least one entry was seen, and then first is set too.
		if (prev != null) {
			Log.d(TAG, "Total cost: " + (prev.time - first.time) + " ms");
		}
	}

	/**
	 * The private constructor makes this the only instance.
	 */
	private static final PerformanceCounter instance = new PerformanceCounter();

	public static PerformanceCounter getInstance() {
		return instance;
	}

	private PerformanceCounter() {

	}

	private static class Entry {
		public String step;
		public long time;
	}
}
