/*
 * Holds one initiated payment order: its add index, creation time, process and product ids, an
 * extend string, string params and one of four state constants. It converts to and from
 * json-simple objects for LocalOrderStorage and clones itself for callers. Two predicates decide
 * whether the payment process or the supplement step may be resent.
 */
package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.utils.ListUtils;

import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("serial")
public class OrderInitInfo {
	public static final int STATE_INIT = 0;
	public static final int STATE_SUPPLIER_ISSUE = 1;
	public static final int STATE_GSP_PAYMENT_SREVER_ISSUE = 2;
	public static final int STATE_PENDING = 3;

	private int index;
	private long time;
	private String processId;
	private String productId;
	private String extend;
	private int state;
	private Map<String, String> params;

	/**
	 * State always starts at STATE_INIT; fromJSON and clone overwrite it afterwards.
	 */
	public OrderInitInfo(int index, long time, String processId, String productId, String extend, Map<String, String> params) {
		this.index = index;
		this.time = time;
		this.processId = processId;
		this.productId = productId;
		this.extend = extend;
		this.params = params;

		this.state = STATE_INIT;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		obj.put("index", index);
		obj.put("time", time);
		obj.put("processId", processId);
		obj.put("productId", productId);
		obj.put("extend", extend);
		obj.put("state", state);
		// params is omitted when null, so fromJSON reads null back and a round trip keeps it null.
		if (params != null) {
			JSONObject paramsObj = new JSONObject();
			paramsObj.putAll(params);
			obj.put("params", paramsObj);
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	public static OrderInitInfo fromJSON(JSONObject obj) {
		// The casts assume json-simple's parsed types: whole numbers come back as Long and nested
		// objects as JSONObject, which is a Map.
		OrderInitInfo orderInfo = new OrderInitInfo(
				((Long) obj.get("index")).intValue(),
				(Long) obj.get("time"),
				(String) obj.get("processId"),
				(String) obj.get("productId"),
				(String) obj.get("extend"),
				(Map<String, String>) obj.get("params")
		);
		orderInfo.state = ((Long)obj.get("state")).intValue();
		return orderInfo;
	}

	/**
	 * Builds a fresh instance rather than calling super.clone. params go through ListUtils.copy,
	 * and state is copied over.
	 */
	@Override
	public OrderInitInfo clone() {
		Map<String, String> paramsCopy = ListUtils.copy(params);

		OrderInitInfo orderInfo = new OrderInitInfo(index, time, processId, productId, extend, paramsCopy);
		orderInfo.state = this.state;

		return orderInfo;
	}

	/**
	 * Supplier-issue and pending states return false, the server-issue state returns true, and a
	 * different process id returns true. Example: with STATE_INIT, the same process id and an
	 * order 10 minutes old, the result is false; at 16 minutes (over 900,000 ms) it is true.
	 */
	public boolean canResendPaymentProcess(String process_id) {
		if (canResendSuppliment()) {
			return false;
		}

		if (state != STATE_INIT) {
			return true;
		}
		if (!process_id.equals(processId)) {
			return true;
		}

		// 超过15分钟可重发
		return System.currentTimeMillis() - time > 1000 * 60 * 15;
	}
	/**
	 * True exactly for the two states in which canResendPaymentProcess refuses.
	 */
	public boolean canResendSuppliment() {
		return state == STATE_SUPPLIER_ISSUE || state == STATE_PENDING;
	}

	public void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}

	public int getIndex() {
		return index;
	}

	public long getTime() {
		return time;
	}

	public String getProcessId() {
		return processId;
	}

	public String getProductId() {
		return productId;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getExtend() { return extend;}
}
