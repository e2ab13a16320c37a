/*
 * Abstract base for an order built from a trade id and a loosely typed parameter map. The
 * constructor keeps the raw map and reads uid, amount, a nested meta map and an extraData map
 * through MapHelper. It turns meta into a GoodsMeta with parseGoodsMeta, which asks the subclass
 * through getKeyOfPayCode which meta key holds the pay code. Because the constructor calls that
 * abstract method, an override runs before the subclass's own field initializers.
 */
package com.misarel.android.platform;

import com.misarel.android.platform.model.GoodsMeta;
import com.misarel.android.utils.MapHelper;

import java.util.Map;

public abstract class AnimalOrder {
    private long uid;
    private String tradeId;
    private int amount;
    private GoodsMeta goodsMeta;
    private Map<String, Object> rawParams;
    private Map<String, Object> extendInfo;

    public AnimalOrder(String tradeId, Map<String, Object> params) {
        this.tradeId = tradeId;
        rawParams = params;

        // The defaults passed here are 0 for uid and 1 for amount, and null for meta and
        // extraData. A null meta still gives an empty GoodsMeta.
        MapHelper pmap = new MapHelper(rawParams);
        uid = pmap.optLong("uid", 0L);
        amount = pmap.optInt("amount", 1);
        goodsMeta = parseGoodsMeta(pmap.getValue("meta", null));
        extendInfo = pmap.getValue("extraData", null);
    }
    
    public GoodsMeta parseGoodsMeta(Map<String, Object> map) {
        if (map == null)
            return new GoodsMeta();
            
        MapHelper pmap  = new MapHelper(map);
        GoodsMeta goodsMeta = new GoodsMeta();

        goodsMeta.setGoodsId(pmap.optInt("id", 0));

        String keyOfPayCode = getKeyOfPayCode();
        // A null or blank key skips the pay-code lookup and leaves the pay code unset; a found
        // value is stored trimmed.
        if (keyOfPayCode != null && keyOfPayCode.trim().length() > 0) {
            String paycode = pmap.optString(keyOfPayCode, null);
            if (paycode != null) {
                goodsMeta.setPayCode(paycode.trim());
            }
        }

        // Price is read twice: once as a double scaled by 100 and cast to int, so 6.5 gives 650,
        // and once through optInt for setMoney.
        goodsMeta.setMoneyInFen((int) (pmap.optDouble("price", 0.0d) * 100));
        goodsMeta.setMoney(pmap.optInt("price", 0));
        goodsMeta.setProductName(pmap.optString("props", null));

        return goodsMeta;
    }
    
    /**
     * @return the goodsMeta
     */
    public GoodsMeta getGoodsMeta() {
        return goodsMeta;
    }

    /**
     * @param goodsMeta the goodsMeta to set
     */
    public void setGoodsMeta(GoodsMeta goodsMeta) {
        this.goodsMeta = goodsMeta;
    }
    /**
     * @return the rawParams
     */
    public Map<String, Object> getRawParams() {
        return rawParams;
    }

    /**
     * @param rawParams the rawParams to set
     */
    public void setRawParams(Map<String, Object> rawParams) {
        this.rawParams = rawParams;
    }

    /**
     * @return the tradeId
     */
    public String getTradeId() {
        return tradeId;
    }

    /**
     * @param tradeId the tradeId to set
     */
    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    /**
     * @return the amount
     */
    public int getAmount() {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * @return the extendInfo
     */
    public Map<String, Object> getExtendInfo() {
        return extendInfo;
    }

    /**
     * Builds a new MapHelper on each call, so it follows any later setExtendInfo.
     */
    public MapHelper getExtendInfoHelper() {
        return new MapHelper(extendInfo);
    }

    /**
     * @param extendInfo the extendInfo to set
     */
    public void setExtendInfo(Map<String, Object> extendInfo) {
        this.extendInfo = extendInfo;
    }

    /**
     * @return the uid
     */
    public long getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(long uid) {
        this.uid = uid;
    }
    
    /**
     * Returns the meta key of the pay code, or null or blank for none. It must not rely on
     * subclass fields, since the constructor calls it.
     */
    protected abstract String getKeyOfPayCode();
}
