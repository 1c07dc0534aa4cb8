/*
 * Runs Google Play in-app purchases. startPurchase opens the buy screen with the server's order id
 * in the developer payload, and the host activity must pass its results to handleActivityResult.
 * Each paid purchase is saved through TransactionDao as STATUS_PAID and sent to the receipt URL by
 * confirm. On a server success, onResult calls consume, which consumes it in Google Play, marks
 * the row STATUS_COMPLETE and tells the callbacks. uploadPurchase and loadPendingPurchases send
 * unfinished purchases again, and one lazily bound InAppBillingService serves every call until
 * dispose.
 */
package com.km.loginplugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.db.TransactionDao;
import com.km.loginplugin.model.PurchaseOrder;
import com.km.loginplugin.util.ApiClient.HttpMethod;
import com.km.loginplugin.util.ApiClient.ResultCallback;
import com.loopj.android.http.RequestParams;
import com.obvario.mypet.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 支付: 购买、保存购买记录、向支付服务器确认、消耗商品
 */
public class BillingManager implements ResultCallback {

	public interface BillingCallback {

		void onBuySuccess();

		void showLoading(String message);

		void hideLoading();
	}

	/**
	 * handleActivityResult handles only results with this code, so the host's own request codes
	 * must differ from it.
	 */
	private static final int REQUEST_CODE_PURCHASE = 10001;

	/** 已支付, 服务器尚未确认 */
	private static final int STATUS_PAID = 2;

	/** 服务器已确认并已消耗 */
	private static final int STATUS_COMPLETE = 1;

	private final ArrayList<BillingCallback> callbacks = new ArrayList<BillingCallback>();

	private final Context context = LoginSdk.getAppContext();

	/**
	 * Bound on first use by connect and reused; dispose unbinds it and sets it to null so the next
	 * connect binds again.
	 */
	private InAppBillingService service;

	/**
	 * 注册回调, 并把已支付未确认的订单重新发给服务器
	 */
	public void uploadPurchase(BillingCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
		for (PurchaseOrder order : TransactionDao.getInstance().getIncompleteTransactions()) {
			confirm(order);
		}
	}

	public void removeListener(BillingCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Google Play 中未消耗、本地没有记录的购买: 记录并确认
	 */
	public void loadPendingPurchases() {
		Bundle purchases = connect().getPurchases();
		// When the query fails, both lists stay unread and nothing is recorded.
		if (purchases.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			return;
		}
		List<String> dataList = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		List<String> signatureList = purchases.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		// Order ids already saved as incomplete; purchases with these ids are skipped so they
		// aren't inserted twice.
		ArrayList<String> recorded = new ArrayList<String>();
		for (PurchaseOrder order : TransactionDao.getInstance().getIncompleteTransactions()) {
			recorded.add(order.getOrderId());
		}
		for (int i = 0; i < dataList.size(); i++) {
			// Data and signature are paired by index, so entry i of one list must belong to entry
			// i of the other.
			PurchaseOrder order = toOrder(dataList.get(i), signatureList.get(i));
			if (order != null && !recorded.contains(order.getOrderId())) {
				TransactionDao.getInstance().insertTransaction(order);
				confirm(order);
			}
		}
	}

	/**
	 * 连接 Google Play 并查询商品
	 */
	public void initBilling(String productId) {
		showLoading(context.getString(R.string.loading));
		// 0 means no error; otherwise it holds the string resource to toast.
		int error = 0;
		try {
			Bundle skuDetails = connect().getSkuDetails(productId);
			ArrayList<String> details = skuDetails.getStringArrayList(InAppBillingService.DETAILS_LIST);
			if (skuDetails.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
				error = R.string.google_play_err_query_inventory_failed;
			} else if (details == null || details.isEmpty()) {
				error = R.string.buy_no_product;
			} else if (TextUtils.isEmpty(new JSONObject(details.get(0)).optString("price"))) {
				// Only the first product's price is checked; a blank or absent price counts as no
				// price.
				error = R.string.buy_no_price;
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from binding or querying is reported as a connection
			// failure.
			error = R.string.google_play_err_connect_failed;
		} catch (JSONException e) {
			error = R.string.google_play_err_query_inventory_failed;
		}
		hideLoading();
		if (error != 0) {
			toast(error);
		}
	}

	/**
	 * 网页发起的购买
	 */
	public void startPurchase(Activity activity, String orderId, String productId, String token, String orderToken) {
		try {
			// Google Play carries this payload back in developerPayload, e.g.
			// {"order":"42","orderToken":"t"}, which toOrder reads.
			String payload = new JSONObject().put("order", orderId).put("orderToken", orderToken).toString();
			Bundle buy = connect().getBuyIntent(activity, productId, payload);
			if (buy.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
				toast(R.string.google_play_err_pay_failed);
				return;
			}
			activity.startActivityForResult((Intent) buy.getParcelable(InAppBillingService.BUY_INTENT), REQUEST_CODE_PURCHASE);
		} catch (Exception e) {
			// A failure while building the payload or starting the buy screen gives the same
			// pay-failed toast.
			toast(R.string.google_play_err_pay_failed);
		}
	}

	/**
	 * @return 是否为本类发起的购买
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false lets the caller handle other request codes itself.
		if (requestCode != REQUEST_CODE_PURCHASE) {
			return false;
		}
		String purchaseData = data == null ? null : data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
		// A cancelled purchase, or one with no data, is reported as a failure but still counts as
		// handled.
		if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(purchaseData)) {
			toast(R.string.buy_in_failure);
			return true;
		}
		PurchaseOrder order = toOrder(purchaseData, data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
		if (order == null) {
			toast(R.string.unknown_err);
			return true;
		}
		// Saving before confirm keeps a STATUS_PAID row if the server call fails, so
		// uploadPurchase can send it again.
		TransactionDao.getInstance().insertTransaction(order);
		confirm(order);
		return true;
	}

	public void dispose() {
		if (service != null) {
			service.unbind();
			service = null;
		}
	}

	private InAppBillingService connect() {
		if (service == null) {
			service = InAppBillingService.bind(context);
		}
		return service;
	}

	private PurchaseOrder toOrder(String purchaseData, String signature) {
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			// developerPayload is itself a JSON string; if it, its order, or productId is missing,
			// the method returns null.
			JSONObject payload = new JSONObject(purchase.getString("developerPayload"));
			PurchaseOrder order = new PurchaseOrder();
			order.setOrderId(payload.getString("order"));
			order.setOrderToken(payload.optString("orderToken"));
			order.setProductId(purchase.getString("productId"));
			order.setSignatureData(purchaseData);
			order.setSignature(signature);
			order.setCompleteStatus(STATUS_PAID);
			// The user is whoever is logged in now, not one read from the purchase.
			order.setUserId(String.valueOf(LoginSdk.getUserId()));
			order.setPurchaseTime(purchase.optString("purchaseTime"));
			return order;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 把购买发给支付服务器确认
	 */
	private void confirm(PurchaseOrder order) {
		RequestParams params = new RequestParams();
		params.put("order", order.getOrderId());
		// uid and token come from the current session; the other fields identify the purchase.
		params.put("uid", LoginSdk.getUserId());
		params.put("token", LoginSdk.getUserToken());
		params.put("orderToken", order.getOrderToken());
		params.put("data", order.getSignatureData());
		params.put("signature", order.getSignature());
		// Each confirm shows loading once; onResult hides it when the answer comes back.
		showLoading(null);
		// The order rides along as the extra object, so onResult knows which purchase the answer
		// is for.
		ApiClient.request(UrlConfig.receiptUrl, HttpMethod.POST, params, this, 1, order);
	}

	@Override
	public void onResult(int errorCode, String httpBody, int requestType, Object obj) {
		hideLoading();
		PurchaseOrder order = (PurchaseOrder) obj;
		String message = context.getString(R.string.unknown_err);
		// Only HTTP 200 with a success body leads to consume; any other answer leaves the row
		// STATUS_PAID.
		if (errorCode == 200) {
			try {
				JSONObject result = new JSONObject(httpBody);
				if (ResponseParser.isSuccess(result)) {
					// A missing tradeId gives 0.
					consume(order, ResponseParser.getData(result).optInt("tradeId"));
					return;
				}
				// For example, message "Invalid receipt" with code 2001 toasts "Invalid
				// receipt(2001)".
				message = ResponseParser.getErrorMessage(result) + "(" + ResponseParser.getCode(result) + ")";
			} catch (JSONException e) {
				// 无法解析的回应: 提示未知错误
			}
		}
		// A body that isn't JSON, or a JSONException thrown from consume when purchaseToken is
		// missing, ends here with the unknown-error toast.
		toast(message);
	}

	/**
	 * 服务器已确认: 消耗商品, 标记完成
	 */
	private void consume(PurchaseOrder order, int tradeId) throws JSONException {
		String purchaseToken = new JSONObject(order.getSignatureData()).getString("purchaseToken");
		// When Google Play refuses, the row stays STATUS_PAID and no callback is told.
		if (connect().consumePurchase(purchaseToken) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			toast(R.string.google_play_err_consume_failed);
			return;
		}
		TransactionDao.getInstance().updateStatus(STATUS_COMPLETE, tradeId, order.getOrderId());
		toast(R.string.buy_in_success);
		// A copy is iterated, so a callback may call removeListener from onBuySuccess.
		for (BillingCallback callback : new ArrayList<BillingCallback>(callbacks)) {
			callback.onBuySuccess();
		}
	}

	private void showLoading(String message) {
		for (BillingCallback callback : callbacks) {
			callback.showLoading(message);
		}
	}

	private void hideLoading() {
		for (BillingCallback callback : callbacks) {
			callback.hideLoading();
		}
	}

	private void toast(int message) {
		toast(context.getString(message));
	}

	private void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
