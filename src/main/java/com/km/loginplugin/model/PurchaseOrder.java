package com.km.loginplugin.model;

/**
 * 用户的一笔购买记录 (TransactionDao 的 MY_TRANSACTION 表):
 * orderId 支付服务器的订单号, signature Google Play 签名的购买数据(signature_data),
 * purchaseToken 该数据的签名(signature), quantity 服务器的交易号(trade_id),
 * productType 订单令牌, accountId 用户ID
 */
public class PurchaseOrder {

    private String orderId;
    private String productId;
    private String signature;
    private String purchaseToken;
    private int completeStatus;
    private int quantity;
    private String productType;
    private String accountId;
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

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(int completeStatus) {
        this.completeStatus = completeStatus;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}
