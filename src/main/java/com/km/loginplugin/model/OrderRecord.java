package com.km.loginplugin.model;

import java.io.Serializable;

/**
 * 保存的登录账号 (AccountDao 的 account 表):
 * orderId 账号, productId 密码摘要或令牌, signature 邮箱, recordId uid,
 * status 登录类型, purchaseTime 登录时间
 */
public class OrderRecord implements Serializable {

    public String orderId;
    public String productId;
    public String signature;
    public int recordId;
    public int status;
    public long purchaseTime;
}
