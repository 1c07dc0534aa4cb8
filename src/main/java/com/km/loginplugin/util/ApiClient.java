/*
 * Sends API requests from a thread pool: request fills in defaults and calls enqueue, enqueue runs
 * doRequest on a pool thread, and doRequest adds the service code, signs the parameters if asked
 * and passes them to HttpHelper. ApiResponseHandler routes each HTTP client callback through
 * postRunnable, which posts to the main looper unless the handler was built synchronous. The
 * default handler turns these callbacks into ResultCallback.onResult, returning the caller's
 * requestType and context object unchanged.
 */
package com.km.loginplugin.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.Header;

public class ApiClient {

	/**
	 * Copied once when the class loads, so a later change to UrlConfig.debug does not affect this
	 * logging.
	 */
	private static final boolean DEBUG = UrlConfig.debug;
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private static HashMap<String, Long> lastRequestTimes = new HashMap<String, Long>();
	
	public enum HttpMethod {

		GET("GET"),
		
		POST("POST"),
		
		PUT("PUT");
		
		private String value;
		
		HttpMethod(String value) {
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
	}
	
	public interface ResultCallback {

		void onResult(int errorCode, String httpBody, int requestType, Object obj);
	}
	
	/**
	 * Callbacks that also implement this interface receive the start and progress events as well
	 * as the result.
	 */
	public interface ProgressCallback extends ResultCallback {

		public void onStart();

		public void onProgress(long totalLength, long bytesWritten);
	}
	
	public static abstract class ApiResponseHandler extends AsyncHttpResponseHandler {

		private long startTime;
		private String tag;
		
		//是否在当前线程中执行，默认在主线程中执行
		private boolean runSync = false;
		
		public ApiResponseHandler() {
			this(false);
		}
		
		public ApiResponseHandler(boolean sync) {
			this.runSync = sync;
		}

		private void reportStatus(int status, int errCode, String description) {
		}

		/**
		 * 开始连接
		 */
		public void onStarted() {
		}
		
		public abstract void onSuccessData(int statusCode, Header[] headers, byte[] responseBody);
		
		public abstract void onFailureData(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

		public void onProgressUpdate(long bytesWritten, long totalSize) {
		}

		/**
		 * A synchronous handler runs the callback on the thread that delivers the response.
		 * Otherwise it goes to the main looper, so the result arrives there even though the
		 * request ran on a pool thread.
		 */
		@Override
		protected void postRunnable(Runnable r) {
			if(r != null){
				if(runSync){
					r.run();
				}else{
					mainHandler.post(r);
				}
			}
		}
		
		/**
		 * The library hooks are final, and each wraps its work in postRunnable; subclasses
		 * override onStarted, onProgressUpdate, onSuccessData and onFailureData instead.
		 */
		@Override
		public final void onStart() {
			startTime = System.currentTimeMillis();
			postRunnable(new Runnable() {
				
				@Override
				public void run() {
					onStarted();
				}
			});
		}

		@Override
		public final void onProgress(final long bytesWritten, final long totalSize) {
			postRunnable(new Runnable() {
				
				@Override
				public void run() {
					onProgressUpdate(bytesWritten,totalSize);
				}
			});
		}
		
		@Override
		public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
			postRunnable(new Runnable() {
				
				@Override
				public void run() {
					// The callback runs before the body is decoded for the debug log.
					onSuccessData(statusCode, headers, responseBody);
					String body = "";
					if(responseBody != null){
						body = new String(responseBody);
					}
					if(DEBUG) {
						Log.i("HttpsUtils",tag + " : success ---> " + body);
					}
				}
			});
			
		}

		@Override
		public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
			postRunnable(new Runnable() {
				
				@Override
				public void run() {
					onFailureData(statusCode, headers, responseBody, error);
					String errorMessage = error.getMessage();
					reportStatus(0, statusCode, errorMessage);
					if(DEBUG) {
						Log.i("HttpsUtils",tag + " : failed ---> " + errorMessage);
					}
				}
			});
		}
	}
	
	/**
	 * Uses the built-in handler, a timeout of 0, no extra headers and signing.
	 */
	public static void request(String url, HttpMethod method, RequestParams params, ResultCallback callback, int requestType, Object obj) {
		enqueue(url, method, params, callback, requestType, obj, null, 0, null, true);
		
	}
	
	public static void enqueue(final String url, final HttpMethod method, final RequestParams params, 
			final ResultCallback callback, final int requestType, final Object obj, final ApiResponseHandler responseHandler, 
			final int timeout, final HashMap<String, String> headers, final boolean addSign) {
		
		ThreadPools.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				doRequest(url, method, params, callback, requestType, obj, responseHandler, timeout, headers, addSign);
			}
		});
	}
	
	public static void doRequest(String url, HttpMethod method, RequestParams params, 
			final ResultCallback callback, final int requestType, final Object obj, 
			ApiResponseHandler responseHandler, int timeout, HashMap<String, String> headers, boolean addSign) {
		
		// An empty URL drops the request silently, so the callback is never called.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The service code is added before signing, so the signature covers it.
		params.put("serviceCode", "S_TW_XLGS");
		if(addSign){
			sign(params);
		}
		Logger.info("HttpsUtils", url + "?" + (params != null ? params.toString() : ""));
		if (responseHandler == null) {
			responseHandler = new ApiResponseHandler() {
				
				@Override
				public void onStarted() {
					if(callback != null) {
						if(callback instanceof ProgressCallback){
							((ProgressCallback)callback).onStart();
						}
						
					}
				}

				@Override
				public void onProgressUpdate(long bytesWritten, long totalSize) {
					// The arguments are swapped to match ProgressCallback, which takes the total
					// length first.
					if(callback != null && callback instanceof ProgressCallback) {
						((ProgressCallback)callback).onProgress(totalSize, bytesWritten);
					}
				}


				@Override
				public void onSuccessData(int statusCode, Header[] headers, byte[] responseBody) {
					if(callback != null) {
						String body = "";
						if(responseBody != null){
							body = new String(responseBody);
						}
						// Every success is reported as 200, whatever the real status was;
						// AccountManager relies on this value.
						callback.onResult(200, body, requestType, obj);
					}
				}
				
				@Override
				public void onFailureData(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if(callback != null) {
						String body = "";
						if(responseBody != null){
							body = new String(responseBody);
						}
						callback.onResult(statusCode, body, requestType, obj);
					}

				}
				
			};
		}
		// Every method other than POST, PUT included, is sent as a GET.
		if(method.getValue().equals(HttpMethod.POST.getValue())) {
			HttpHelper.post(url, params, timeout, responseHandler, headers);
		} else {
			HttpHelper.get(url, params, responseHandler, headers);
		}
	}
	/**
	 * Adds a timestamp, rebuilds key/value pairs from the parameter string, sorts the keys and
	 * joins each key with its value, then appends the salt and stores the MD5 as "skey". For
	 * example, account=bob, passwd=x, serviceCode=S and _t=123 become
	 * "_t123accountbobpasswdxserviceCodeS" plus the salt, because "_" sorts before lowercase
	 * letters.
	 */
	public static void sign(RequestParams params){
		if(params != null){
			params.put("_t", System.currentTimeMillis());
			String[] pairs = params.toString().split("&");
			ArrayList<String> keyList = new ArrayList<String>();
			HashMap<String, String> values = new HashMap<String, String>();
			for(String item : pairs){
				String[] keyValue = item.split("=",2);
				if(keyValue.length < 2){
					// 值里的 & 把它拆开了, 接回上一个参数的值
					String lastKey = keyList.get(keyList.size() - 1);
					values.put(lastKey, values.get(lastKey) + "&" + item);
					continue;
				}
				values.put(keyValue[0], keyValue[1]);
				keyList.add(keyValue[0]);
			}
			// Sorting makes the digest independent of the order in which the parameters were
			// added.
			Collections.sort(keyList);
			String preSignString = "";

			for(String key : keyList){
				preSignString += (key+values.get(key));
			}
			// The salt goes after all the pairs, so it is part of the digest but is never sent.
			preSignString += "YOUR_SIGN_SALT";
			try{
				String sign = Md5Utils.md5(preSignString);
				params.put("skey", sign);
			}catch(Exception e ){
				e.printStackTrace();
			}
		}
	}
}
