package com.km.loginplugin.callback;

import com.km.loginplugin.model.AccountInfo;

/**
 * 登录对话框的跳转: 注册(onPurchaseSuccess) 与 找回密码(onPurchaseFailure)
 */
public interface PurchaseListener {

    void onPurchaseSuccess(AccountInfo account);

    void onPurchaseFailure(AccountInfo account);
}
