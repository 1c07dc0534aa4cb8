/*
 * Singleton that runs the account flows: register, login, email code send and check, and password
 * reset each build request parameters and call ApiClient with this object as the callback, a
 * request type code from 1 to 5 and a context object. onResult uses that code to parse the server
 * JSON and pass the outcome to every registered AccountListener. A successful login is saved
 * through AccountDao and published to LoginSdk as user id and token, and logout clears both.
 * Facebook login goes through FacebookLogin, whose results reach the listeners only if the host
 * forwards activity results to handleActivityResult.
 */
package com.km.loginplugin.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.obvario.mypet.R;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.activity.LoginActivity;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.db.DatabaseManager;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.ApiClient.HttpMethod;
import com.km.loginplugin.util.ApiClient.ResultCallback;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager implements ResultCallback {

	/**
	 * The register, login, email and reset callbacks arrive on the main thread, because
	 * ApiClient's default response handler posts its callbacks to the main looper.
	 */
	public interface AccountListener {

		public void onFacebookLoginStart();

		public void onFacebookResult(boolean success, int errorCode, String errorMessage, String accountNumber, String accessToken);

		public void onRegisterResult(boolean success, int errorCode, String errorMessage, AccountInfo account);

		public void onEmailCodeSent(boolean success, int errorCode, String errorMessage, boolean isAccountExist);

		public void onEmailCodeChecked(boolean success, int errorCode, String errorMessage, boolean isAccountExist, AccountInfo newAccount, String code);

		public void onLoginResult(boolean success, int errorCode, String errorMessage, AccountInfo account);

		public void onAccountUpdating(AccountInfo account);
		
		public void onPasswordReset(boolean success, int errorCode, String errorMessage, AccountInfo account);
	}

	private static AccountManager instance;

	private ArrayList<AccountListener> listeners;

	private FacebookLogin facebookLogin;

	/**
	 * Stays null until startFacebookLogin runs, so handleActivityResult must not be called before
	 * then.
	 */
	private CallbackManager callbackManager;

	private AccountManager() {
		listeners = new ArrayList<AccountManager.AccountListener>();
	}

	/**
	 * Double-checked locking: the lock is only taken while no instance exists yet.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (AccountManager.class) {
				if(instance == null) {
					instance = new AccountManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 尝试自动登录
	 * @return
	 */
	public boolean autoLogin() {
		AccountInfo account =  AccountDao.getInstance().getLastLoginAccount();
		// An empty stored password blocks the replay, which is why resetPassword blanks it; true
		// only means a login request was sent, and the outcome arrives later in onLoginResult.
		if(account != null && ! TextUtils.isEmpty(account.password)) {
			AccountManager.getInstance().loginWithAccount(account.number, account.password, account.uid, account.loginType);
			return true;
		}
		return false;
	}

	/**
	 * 账号登录
	 * @param act
	 */
	public void login(Activity act){
		// Type 1 opens LoginActivity for login; logout uses type 2. The activity reads the value
		// from "extra_type".
		startLoginActivity(act, 1);
	}

	/**
	 * 退出登录
	 * @param act
	 */
	public void logout(Activity act){

		// The session is cleared before the login screen opens, so nothing uses the old user id or
		// token in the meantime.
		LoginSdk.setUserId(0);
		LoginSdk.setUserToken(null);
		DatabaseManager.getInstance().closeTransactionDatabases();
		
		startLoginActivity(act, 2);
	}

	private void startLoginActivity(Activity act, int type) {
		Intent it = new Intent(act, LoginActivity.class);
		it.putExtra("extra_type", type);
		act.startActivityForResult(it, KMSDK.REQUEST_CODE_LOGIN);
	}

	/**
	 * 注册
	 */
	public void register(String accountNumber, String password, String email) {
		RequestParams params = new RequestParams();
		params.put("account", accountNumber);
		params.put("passwd",password);
		if(email != null){
			params.put("email", email);
		}
		// Register always sends type 0, and the email parameter is left out when it is null.
		params.put("type",0);
		AccountInfo account = new AccountInfo();
		account.number = accountNumber;
		account.password = password;
		account.email = email;
		// The record comes back as the context object in onResult, which fills in uid and
		// loginTimestamp; only login results are saved, so a registered account is not stored
		// here.
		ApiClient.request(UrlConfig.apiBase + "user/register", HttpMethod.POST, params, this, 1, account);
	}

	/**
	 * 登录
	 * @param account
	 * @param password
	 */
	public void loginWithAccount(final String account, String password, int uid, int loginType) {

		RequestParams params = new RequestParams();
		// A type 2 login sends the uid as the account; onResult turns a successful type 1 login
		// into type 2 with the token as the password. For example, uid 42 with token "t" is
		// replayed as account=42, passwd=t, type=2.
		if(loginType == 2){
			params.put("account", uid);
		}else{
			params.put("account", account);
		}
		params.put("passwd", password);

		params.put("type", loginType);
		AccountInfo record = new AccountInfo();
		record.number = account;
		record.uid = uid;
		record.password = password;
		record.loginType = loginType;

		// Listeners see the pending record before the request goes out.
		for (AccountListener listener : listeners) {
			listener.onAccountUpdating(record);
		}
		ApiClient.request(UrlConfig.apiBase + "user/login", HttpMethod.POST, params, this, 2, record);
	}

	/**
	 * 发送邮箱验证码
	 * @param account
	 * @param email
	 */
	public void sendEmailCode(String account, String email) {
		RequestParams params = new RequestParams();
		params.put("account", account);
		params.put("email", email);
		// No context object is needed, because the type 3 branch of onResult reads only the JSON.
		ApiClient.request(UrlConfig.apiBase + "user/sendEmailCode", HttpMethod.POST, params, this, 3, null);
	}
	
	/**
	 * 校验邮箱验证码
	 * @param account
	 * @param code
	 */
	public void checkEmailCode(String account, String code){
		RequestParams params = new RequestParams();
		params.put("account", account);
		params.put("code", code);
		
		AccountInfo model = new AccountInfo();
		model.number = account;
		// The bundle carries the account and code through the request, so onEmailCodeChecked can
		// return them with the result.
		Bundle bundle = new Bundle();
		bundle.putSerializable("account", model);
		bundle.putString("code", code);
		ApiClient.request(UrlConfig.apiBase + "user/checkEmailCode", HttpMethod.POST, params, this, 4, bundle);
	}

	
	/**
	 * 重置密码
	 * @param account
	 * @param password
	 * @param code
	 */
	public void resetPassword(String account, String password, String code){
		RequestParams params = new RequestParams();
		params.put("account", account);
		params.put("passwd", password);
		params.put("code", code);
		
		AccountInfo record = new AccountInfo();
		record.number = account;
		record.password = "";
		
		// The stored password is blanked before the server answers, so autoLogin stops replaying
		// it even if the reset fails.
		AccountInfo old = AccountDao.getInstance().getAccountByNumber(account);
		if(old != null){
			old.password = "";
			AccountDao.getInstance().updateAccount(old);
		}
		ApiClient.request(UrlConfig.apiBase + "user/resetPasswd", HttpMethod.POST, params, this, 5, record);
	}
	
	@Override
	public void onResult(int errorCode, String httpBody, int requestType, Object obj) {

		boolean success = false;
		int exCode = 0;
		String exMessage = null;
		boolean ret = false;
		boolean requestSuccess = false;
		AccountInfo model = null;
		Bundle bundle = null;
		switch (requestType) {
		case 1:
		case 2:
		case 5:
			model = (AccountInfo) obj;
			// ApiClient reports every success as 200 and every failure with its HTTP status, so
			// any other value is treated as a network failure and keeps that status as errorCode.
			if(errorCode == 200) {
				try {
					JSONObject data = new JSONObject(httpBody);
					boolean isSuccess = ResponseParser.isSuccess(data);
					// A response succeeds only when response_status has no code, as checked by
					// ResponseParser.isSuccess.
					if (isSuccess) {
						JSONObject dataObj = ResponseParser.getData(data);
						// optInt gives 0 and optString gives an empty string when the field is
						// missing.
						int uid = dataObj.optInt("uid");
						String userToken = dataObj.optString("token");
						success = true;
						model.loginTimestamp = System.currentTimeMillis();
						model.uid = uid;
						// Only login results are saved and published; register and reset results
						// only fill in the record's uid and timestamp.
						if(requestType == 2){
							if(model.loginType == 1){
								model.loginType = 2;
								model.password = userToken;
							}
							AccountDao.getInstance().saveAccount(model);
							
							LoginSdk.setUserId(uid);
							LoginSdk.setUserToken(userToken);
						}

					} else {
						exCode = ResponseParser.getCode(data);
						exMessage = ResponseParser.getErrorMessage(data);
					}
					// 服务端返回码替换HTTP状态码, 成功时为0
					errorCode = exCode;

				} catch (JSONException e) {
					// JSON解析错误码
					errorCode = 171281153;
					e.printStackTrace();
					exMessage = "JSON EX:" + e.getMessage();
				}

			} else {
				exMessage = LoginSdk.getAppContext().getString(R.string.p_net_is_invalid);
			}
			// Each listener gets the callback that matches the request type, all with the same
			// success flag, code and message.
			for (AccountListener listener : listeners) {
				switch (requestType) {
				case 1:
					listener.onRegisterResult(success, errorCode, exMessage, model);
					break;
				case 2:
					listener.onLoginResult(success, errorCode, exMessage, model);
					break;
				case 5:
					listener.onPasswordReset(success, errorCode, exMessage, model);
				default:
					break;
				}

			}
			break;
		case 3:
		case 4:
			if(errorCode == 200) {
				try {
					JSONObject data = new JSONObject(httpBody);
					boolean isSuccess = ResponseParser.isSuccess(data);
					if (isSuccess) {
						JSONObject dataObject = ResponseParser.getData(data);
						// getBoolean throws when "ret" is missing, and the catch below then
						// reports it as a JSON error.
						ret = dataObject.getBoolean("ret");
						requestSuccess = true;
					}else{
						exCode = ResponseParser.getCode(data);
						exMessage = ResponseParser.getErrorMessage(data);
					}
					// 服务端返回码替换HTTP状态码, 成功时为0
					errorCode = exCode;

				} catch (JSONException e) {
					// JSON解析错误码
					errorCode = 171281153;
					e.printStackTrace();
					exMessage = "JSON EX:"+e.getMessage();
				}

			}else{
				exMessage = LoginSdk.getAppContext().getString(R.string.p_net_is_invalid);
			}
			for (AccountListener listener : listeners) {
				switch (requestType) {
				case 3:
					// ret is passed as the isAccountExist argument.
					listener.onEmailCodeSent(requestSuccess, errorCode, exMessage, ret);
					break;
				case 4:
					// Only type 4 requests send a bundle as their context object, so the cast is
					// done only in that case.
					bundle = (Bundle) obj;
					listener.onEmailCodeChecked(requestSuccess, errorCode, exMessage, ret, (AccountInfo) bundle.getSerializable("account"), bundle.getString("code"));
					break;
				default:
					break;
				}

			}
			break;
		default:
			break;
		}
	}
	
	public void addListener(AccountListener listener){
		// Adding the same listener twice has no effect, so it is called once per event.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeListener(AccountListener listener){
		if(listeners.contains(listener)){
			listeners.remove(listener);
		}
	}

	public void startFacebookLogin(Activity activity) {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}

		if (facebookLogin == null) {
			// The listener is installed once; because it reads the list when a result arrives,
			// listeners added later still receive Facebook results.
			facebookLogin = new FacebookLogin(callbackManager);
			facebookLogin.setListener(new FacebookLogin.LoginListener() {
				
				@Override
				public void onResult(boolean success, String accountNumber, String accessToken, int errorCode, String errorMessage) {
					for (AccountListener listener : listeners) {
						listener.onFacebookResult(success, errorCode, errorMessage, accountNumber, accessToken);
					}
				}
			});
		}

		// Listeners hear about the start before the Facebook login screen opens.
		for (AccountListener listener : listeners) {
			listener.onFacebookLoginStart();
		}
		facebookLogin.logIn(activity);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		// The Facebook SDK only delivers its login result through the CallbackManager, so the host
		// must forward its onActivityResult calls here.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
