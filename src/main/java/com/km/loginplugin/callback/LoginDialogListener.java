/*
 * Lets the login dialog hand an AccountInfo on to registering or password recovery.
 */
package com.km.loginplugin.callback;

import com.km.loginplugin.model.AccountInfo;

/**
 * 登录对话框的跳转: 注册与找回密码
 */
public interface LoginDialogListener {

    void onRegister(AccountInfo account);

    void onFindPassword(AccountInfo account);
}
