/*
 * Plain holder of one order's goods. Each field is only stored and returned, with no checks, so
 * ints stay 0 and strings stay null until set.
 */
package com.misarel.android.platform.model;

/**
 * The goods of an order, read from the "meta" map of the game's payment request.
 */
public class GoodsMeta {
    private int goodsId;
    private String payCode;
    /**
     * moneyInFen and money are kept apart; nothing here converts one into the other.
     */
    private int moneyInFen;
    private int money;
    private String productName;

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public int getMoneyInFen() {
        return moneyInFen;
    }

    public void setMoneyInFen(int moneyInFen) {
        this.moneyInFen = moneyInFen;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
