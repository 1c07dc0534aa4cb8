/*
 * Receives which view was tapped in which row of the account list.
 */
package com.km.loginplugin.callback;

/**
 * 账号列表中被点击的控件及其位置
 */
public interface AccountItemListener {

    void onItemClick(int viewId, int position);
}
