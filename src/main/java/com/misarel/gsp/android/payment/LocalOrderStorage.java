/*
 * Persists recently initiated payment orders per id in a private SharedPreferences file named
 * "init_orders_" plus that id. The file holds one JSON string mapping orderId to OrderInitInfo,
 * plus a running lastIndex counter. The constructor loads both into memory, and every synchronized
 * mutator edits the map and then rewrites the whole file with a synchronous commit. add keeps the
 * count at 50 by evicting expired entries or, if none expired, the one with the lowest index.
 * Entries older than seven days can also be purged on demand. getAll hands out clones, so callers
 * change stored orders only through updateState.
 */
package com.misarel.gsp.android.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LocalOrderStorage {
	/**
	 * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000.
	 */
	public static final long MAX_INIT_ORDER_STORAGES_LAST_PERIOD = 1000L * 3600 * 24 * 7;

	private static final String TAG = "LocalOrderStorage";
	private static final String FILE_PREFIX = "init_orders_";
	private static final int MAX_INIT_ORDER_STORAGES_COUNT = 50;

	private Context context;

	private String fileName;
	private Map<String, OrderInitInfo> localOrderInfoMap;
	/**
	 * Last index handed out. Indices start at 1 and rise by one per add, and the counter survives
	 * removals and restarts, so within one file a lower index means an earlier add.
	 */
	private int lastIndex;

	public LocalOrderStorage(Context context, int id) {
		this.context = context;
		fileName = FILE_PREFIX + id;

		Storage storage = load(context, fileName);
		this.localOrderInfoMap = storage.localOrderInfoMap;
		this.lastIndex = storage.lastIndex;
	}

	/**
	 * Both keys go through one editor commit, so lastIndex and the map are written together.
	 */
	private void save() {
		JSONObject storageObj = new JSONObject();
		for (Map.Entry<String, OrderInitInfo> entry : localOrderInfoMap.entrySet()) {
			storageObj.put(entry.getKey(), entry.getValue().toJSONObject());
		}

		SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("lastIndex", lastIndex);
		editor.putString("orders", storageObj.toJSONString());
		editor.commit();
	}

	/**
	 * json-simple parses whole numbers as Long, which OrderInitInfo.fromJSON relies on. On a parse
	 * failure the error is logged and the map keeps only the entries read before it. lastIndex is
	 * still restored, so later indices keep climbing.
	 */
	private static Storage load(Context context, String fileName) {
		SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Storage storage = new Storage();
		storage.lastIndex = pref.getInt("lastIndex", 0);
		String orderStr = pref.getString("orders", null);

		if (!TextUtils.isEmpty(orderStr)) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject orders = (JSONObject) parser.parse(orderStr);
				Set<Map.Entry<String, JSONObject>> entrySet = orders.entrySet();
				for (Map.Entry<String, JSONObject> entry : entrySet) {
					OrderInitInfo orderInfo = OrderInitInfo.fromJSON(entry.getValue());
					storage.localOrderInfoMap.put(entry.getKey(), orderInfo);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse local storage initOrderIds", e);
			}
		}
		return storage;
	}

	public synchronized void remove(String orderId) {
		if (TextUtils.isEmpty(orderId)) {
			return;
		}

		if (!localOrderInfoMap.containsKey(orderId)) {
			return;
		}

		localOrderInfoMap.remove(orderId);

		save();
	}

	public synchronized void remove(List<String> orderIdList) {
		boolean changed = false;

		// Saves at most once for the whole list, and not at all when no id matched.
		for (String orderId : orderIdList) {
			if (localOrderInfoMap.containsKey(orderId)) {
				localOrderInfoMap.remove(orderId);
				changed = true;
			}
		}

		if (changed) {
			save();
		}
	}

	public synchronized void clearTimeoutMessages() {
		long now = System.currentTimeMillis();

		List<String> removedKeyList = new ArrayList<String>(MAX_INIT_ORDER_STORAGES_COUNT);
		Set<Map.Entry<String, OrderInitInfo>> entrySet = localOrderInfoMap.entrySet();
		for (Map.Entry<String, OrderInitInfo> entry : entrySet) {
			// Example: an order stamped at time T is removed by any call made after T +
			// 604,800,000 ms.
			if (now > entry.getValue().getTime() + MAX_INIT_ORDER_STORAGES_LAST_PERIOD) {
				removedKeyList.add(entry.getKey());
			}
		}

		if (removedKeyList.size() > 0) {
			for (String key : removedKeyList) {
				localOrderInfoMap.remove(key);
			}
			save();
		}
	}

	public synchronized void add(String orderId, String processId, String productId, String extend, Map<String, String> params) {
		if (TextUtils.isEmpty(orderId)) {
			return;
		}
		if (localOrderInfoMap.containsKey(orderId)) {
			return;
		}

		long now = System.currentTimeMillis();

		// One pass finds both the lowest-index key and all expired keys. minIndex 0 means "not set
		// yet", which works because indices start at 1.
		if (localOrderInfoMap.size() >= MAX_INIT_ORDER_STORAGES_COUNT) {
			int minIndex = 0;
			String minIndexKey = null;
			List<String> removedKeyList = new ArrayList<String>(MAX_INIT_ORDER_STORAGES_COUNT);
			Set<Map.Entry<String, OrderInitInfo>> oldEntrySet = localOrderInfoMap.entrySet();
			for (Map.Entry<String, OrderInitInfo> entry : oldEntrySet) {
				long time = entry.getValue().getTime();
				int index = entry.getValue().getIndex();
				if (minIndex == 0 || minIndex > index) {
					minIndexKey = entry.getKey();
					minIndex = index;
				}

				if (now > time + MAX_INIT_ORDER_STORAGES_LAST_PERIOD) {
					removedKeyList.add(entry.getKey());
				}
			}

			// If nothing expired, only the lowest-index order is evicted; otherwise every expired
			// order goes and the lowest-index one stays. Example: with 50 fresh orders, a new add
			// evicts the one with the smallest index.
			if (removedKeyList.size() == 0) {
				localOrderInfoMap.remove(minIndexKey);
			} else {
				for (String key : removedKeyList) {
					localOrderInfoMap.remove(key);
				}
			}
		}

		// The counter is incremented before save, so the persisted lastIndex equals the newest
		// entry's index.
		OrderInitInfo orderInfo = new OrderInitInfo(++this.lastIndex, now, processId, productId, extend, ListUtils.copy(params));
		localOrderInfoMap.put(orderId, orderInfo);

		save();
	}
	public synchronized void updateState(String orderId, int state) {
		OrderInitInfo orderInfo = localOrderInfoMap.get(orderId);
		if (orderInfo == null) {
			return;
		}

		// Skips the disk write when the state is unchanged.
		if (orderInfo.getState() == state) {
			return;
		}

		orderInfo.setState(state);
		save();
	}

	public synchronized Map<String, OrderInitInfo> getAll() {
		Map<String, OrderInitInfo> ret = new HashMap<String, OrderInitInfo>();
		Set<Map.Entry<String, OrderInitInfo>> entrySet = localOrderInfoMap.entrySet();
		for (Map.Entry<String, OrderInitInfo> entry : entrySet) {
			// Clones, so edits on the returned objects do not reach the stored map or the file.
			ret.put(entry.getKey(), entry.getValue().clone());
		}

		return ret;
	}

	/**
	 * Holder that lets the static load return both the counter and the map.
	 */
	private static class Storage {
		int lastIndex = 0;
		Map<String, OrderInitInfo> localOrderInfoMap = new HashMap<String, OrderInitInfo>();
	}
}
