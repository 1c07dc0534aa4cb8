/*
 * Wraps the Facebook LoginManager. The constructor sets the read permissions, the friends audience
 * and native login with fallback, and registers a callback on the CallbackManager it is given.
 * After logIn succeeds, a Graph "me" request fetches the user's id and name, and the single
 * LoginListener receives that id and the access token; cancel and error report failure with fixed
 * codes.
 */
package com.km.loginplugin.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookLogin {
	
	public interface LoginListener {

		void onResult(boolean success, String accountNumber, String accessToken, int errorCode, String message);
	}

	/**
	 * Becomes "id,name", the fields requested from the Graph API.
	 */
	private static final String PROFILE_FIELDS = TextUtils.join(",", new String[] {
	    "id", "name"
	});
	
	private LoginListener listener;
	
	private ArrayList<String> permissions;
	
	private JSONObject profile;

	private LoginManager loginManager;
	
	
	public FacebookLogin(CallbackManager fbManager) {

		permissions = new ArrayList<String>();
		permissions.add("public_profile");
		permissions.add("user_friends");
		permissions.add("email");
		
		loginManager = getLoginManager();
		loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
		loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
		// These callbacks run only after the CallbackManager receives the activity result, which
		// AccountManager forwards in handleActivityResult.
		loginManager.registerCallback(fbManager, new FacebookCallback<LoginResult>() {
			
			public void onSuccess(LoginResult loginResult) {
				handleLoginResult(loginResult);
			}
			
			public void handleLoginResult(LoginResult loginResult) {
				fetchProfile(loginResult.getAccessToken());
			}

			@Override
			public void onCancel() {
				if(listener != null){
					// Cancelling is reported as a failure with a fixed code and the message
					// "Canceled".
					listener.onResult(false, null, null, 1712131855, "Canceled");
				}
			}

			@Override
			public void onError(FacebookException le) {
				if(listener != null){
					listener.onResult(false, null, null, 1712151058, "FB EX:"+le.getMessage());
				}
			}
		});
	}
	

	private void fetchProfile(final AccessToken accessToken) {
		// A null token sends no result to the listener at all.
		if(accessToken != null){
			GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			  
				public void onCompleted(JSONObject object, GraphResponse response) {
					profile = object;
					boolean success = false;
					int errorCode = 0;
					String accountNumber = "", accessTokenStr = "", errorMessage = null;
				    if(profile != null){
				    	success = true;
				    	accountNumber = profile.optString("id");
				    	profile.optString("name");
				    	accessTokenStr = accessToken.getToken();
				    	
				    }else{
				    	errorCode = response.getError().getErrorCode();
				    	errorMessage = response.getError().getErrorMessage();
				    }
				    if(listener != null){
				    	listener.onResult(success, accountNumber, accessTokenStr, errorCode, errorMessage);
				    }
			  }
			});
	
			// We set parameters to the request and specify the fields you want to
			// fetch here.
			Bundle parameters = new Bundle();
			parameters.putString("fields", PROFILE_FIELDS);
			request.setParameters(parameters);
			// The request runs asynchronously, so the listener is called later from onCompleted.
			GraphRequest.executeBatchAsync(request);
		}
	}

	public void logIn(Activity act) {
		loginManager.logInWithReadPermissions(act, permissions);
	}

	
	public void setListener(LoginListener listener) {
		// A null argument keeps the listener already set.
		if(listener != null){
			this.listener = listener;
		}
		
	}
	
	LoginManager getLoginManager() {
		if(loginManager == null){
			loginManager = LoginManager.getInstance();			
		}
		return loginManager;
	}
}
