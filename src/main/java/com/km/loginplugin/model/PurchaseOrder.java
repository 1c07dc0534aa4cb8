/*
 * Plain holder for one in-app purchase, with a getter and setter per field. BillingManager.toOrder
 * fills it from Google Play's purchase JSON, TransactionDao stores it, and BillingManager.confirm
 * sends its orderId, orderToken, signatureData and signature to the payment server.
 */
package com.km.loginplugin.model;

/**
 * 用户的一笔购买记录 (TransactionDao 的 MY_TRANSACTION 表):
 * orderId 支付服务器的订单号, signatureData Google Play 签名的购买数据,
 * signature 该数据的签名, tradeId 服务器的交易号, orderToken 订单令牌(currency 列),
 * userId 用户ID(amount_micros 列)
 */
public class PurchaseOrder {

    private String orderId;
    private String productId;
    private String signatureData;
    private String signature;
    /**
     * Holds BillingManager's STATUS_PAID (2) until the server confirms and consume succeeds, then
     * STATUS_COMPLETE (1).
     */
    private int completeStatus;
    /**
     * Stays 0 on orders built by toOrder; the server's tradeId is written to the table through
     * updateStatus.
     */
    private int tradeId;
    private String orderToken;
    /**
     * The id of the user logged in when the purchase was parsed, as text.
     */
    private String userId;
    /**
     * The purchase JSON's purchaseTime as text, empty when absent.
     */
    private String purchaseTime;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(String signatureData) {
        this.signatureData = signatureData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(int completeStatus) {
        this.completeStatus = completeStatus;
    }

    public int getTradeId() {
        return tradeId;
    }

    public void setTradeId(int tradeId) {
        this.tradeId = tradeId;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public void setOrderToken(String orderToken) {
        this.orderToken = orderToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}
