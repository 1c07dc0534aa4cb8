package com.km.loginplugin.model;

import java.io.Serializable;

/**
 * 保存的登录账号 (AccountDao 的 account 表):
 * number 账号, password 密码摘要或令牌, email 邮箱, uid 用户ID,
 * loginType 登录类型, loginTimestamp 登录时间
 */
public class AccountInfo implements Serializable {

    public String number;
    public String password;
    public String email;
    public int uid;
    public int loginType;
    public long loginTimestamp;
}
