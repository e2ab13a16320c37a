/*
 * Loads the JSON payment configuration once, at construction, and answers lookups from it: the
 * channel list and, per channel, the product ids and each product's attributes. Construction fails
 * with GspException if the resource cannot be read or parsed, so a built instance always holds a
 * parsed object. Later lookups return null or empty for absent parts instead of throwing.
 */
package com.misarel.gsp.android.config;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.ContextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The payment configuration of the build, the raw resource gsp_payment_config:
 * {"channels":[53,16], "products":{"53":{"productId":{"price":"0.99","name":..,"currency":..,
 * "count":..,"googleplay.type":..}}}}.
 */
public class PaymentDynamicConfigManager {
    private final JSONObject config;

    public PaymentDynamicConfigManager(GspEnvironment env) throws GspException {
        int id = ContextUtils.getResIdByString(env.getApplication(), "raw", "gsp_payment_config");
        try {
            config = new JSONObject(ContextUtils.getResDataToString(env.getApplication(), id));
        } catch (IOException | JSONException | RuntimeException e) {
            throw new GspException("Unable to read the payment config: " + e);
        }
    }

    public static PaymentDynamicConfigManager getInstance() {
        return GspEnvironment.getInstance().getPaymentDynamicConfigManager();
    }

    /** The configured payment channel ids. */
    public int[] getChannels() {
        JSONArray channels = config.optJSONArray("channels");
        // A missing "channels" array gives an empty array. optInt yields 0 for an entry that is
        // not a number, so [53,"x"] gives {53,0}.
        int[] ids = new int[channels == null ? 0 : channels.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = channels.optInt(i);
        }
        return ids;
    }

    /** A product's attribute, or null when it is not configured. */
    public String getProductInfo(int channelId, String productKey, String key) {
        JSONObject products = getProducts(channelId);
        JSONObject product = products == null ? null : products.optJSONObject(productKey);
        // has() tells an absent key (null) from a present one, and optString turns a number into
        // text, so a price written as 0.99 comes back as "0.99".
        return product == null || !product.has(key) ? null : product.optString(key);
    }

    /** The product ids of the channel, or null when it has none configured. */
    public Set<String> getAllProductIdInfos(int channelId) {
        JSONObject products = getProducts(channelId);
        if (products == null) {
            return null;
        }
        // Keeps the order that keys() yields. A channel with an empty products object gives an
        // empty set, not null.
        Set<String> ids = new LinkedHashSet<String>();
        for (Iterator<String> it = products.keys(); it.hasNext(); ) {
            ids.add(it.next());
        }
        return ids;
    }

    private JSONObject getProducts(int channelId) {
        JSONObject products = config.optJSONObject("products");
        // Channel ids are JSON object keys, so channel 53 is looked up as "53".
        return products == null ? null : products.optJSONObject(String.valueOf(channelId));
    }
}
