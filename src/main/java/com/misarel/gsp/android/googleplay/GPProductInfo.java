/*
 * Holds one product entry from a product-details query. parse builds it from JSON and keeps the
 * original text. parseList turns a list of these back into one JSON object, sorting the original
 * entries into inapp and subs arrays by type. get maps lookup keys, including several aliases,
 * onto the stored fields.
 */
package com.misarel.gsp.android.googleplay;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPProductInfo {

    private String productId;
    private String type;
    private String price;
    /**
     * Price in millionths of the currency unit; get("price") divides it by one million, so 990000
     * becomes 0.99.
     */
    private long   price_amount_micros;
    private String price_currency_code;
    private String title;
    private String description;

    /**
     * Raw JSON this object came from; parseList re-parses it, so its output keeps every original
     * field, not only the ones stored here.
     */
    private String originJson;

    public String getProductId(){
        return this.productId;
    }
    public String getType(){
        return this.type;
    }
    public String getPrice(){
        return this.price;
    }
    public long   getPrice_amount_micros(){
        return this.price_amount_micros;
    }
    public String getPrice_currency_code(){
        return this.price_currency_code;
    }
    public String getTitle(){
        return this.title;
    }
    public String getDescription(){
        return this.description;
    }
    public String getOriginJson(){
        return this.originJson;
    }

    /**
     * 解析查询商品信息返回的单个商品信息，{"productId":"xxx", "price":"$0.99"...}
     * @param originJson
     * @return GPProductInfo
     * @throws JSONException
     */
    public static GPProductInfo parse(String originJson) throws JSONException{
        // Every field is read with getString or getLong, so any missing key throws JSONException
        // and no partly filled object is returned.
        JSONObject jObj = new JSONObject(originJson);
        GPProductInfo productInfo = new GPProductInfo();
        productInfo.productId           = jObj.getString("productId");
        productInfo.type                = jObj.getString("type");
        productInfo.price               = jObj.getString("price");
        productInfo.price_amount_micros = jObj.getLong("price_amount_micros");
        productInfo.price_currency_code = jObj.getString("price_currency_code");
        productInfo.title               = jObj.getString("title");
        productInfo.description         = jObj.getString("description");
        productInfo.originJson          = originJson;
        return productInfo;
    }

    /**
     * 解析查询商品ID返回所有产品信息，【{"productId":"xxx1", "price":"$0.99"...},{"productId":"xxx2", "price":"$0.99"...}】
     * @param productInfos
     * @return JSONObject {"inapp":[...], "subs":[...]}
     * @throws JSONException
     */
    public static JSONObject parseList(List<GPProductInfo> productInfos) throws JSONException {
        JSONObject jItem = new JSONObject();
        JSONArray jInapp = new JSONArray();
        JSONArray jSubs  = new JSONArray();
        for (GPProductInfo productInfo:productInfos) {
            // Any type other than exactly "inapp", null included, goes into subs.
            if("inapp".equals(productInfo.getType())){
                jInapp.put(new JSONObject(productInfo.getOriginJson()));
            }
            else {
                jSubs.put(new JSONObject(productInfo.getOriginJson()));
            }
        }
        // Both keys are always written, so an empty list gives {"inapp":[],"subs":[]}.
        jItem.put("inapp", jInapp);
        jItem.put("subs", jSubs);

        return jItem;
    }

    /**
     * Unknown keys return null; key itself must not be null, because equals is called on it.
     */
    public String get(String key) {
        if (key.equals("name") || key.equals("productId")) {
            return productId;
        }
        if (key.equals("googleplay.type") || key.equals("type")) {
            return type;
        }
        if (key.equals("price")) {
            // Floating-point division: 990000 micros gives "0.99", and 1000000 gives "1.0".
            return Double.toString(price_amount_micros / 1000000.0);
        }
        // Returns the store's formatted text, such as "$0.99", unlike the numeric "price" key.
        if (key.equals("display_price")) {
            return price;
        }
        if (key.equals("price_amount_micros")) {
            return Long.toString(price_amount_micros);
        }
        if (key.equals("currency") || key.equals("price_currency_code")) {
            return price_currency_code;
        }
        if (key.equals("title")) {
            return title;
        }
        if (key.equals("description")) {
            return description;
        }

        return null;
    }
}
