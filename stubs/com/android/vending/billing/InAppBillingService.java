/*
 * Stand-in for Google Play's in-app billing service (it can't be had here): only the members
 * BillingManager calls. Every product id is listed at one price. It answers unpaid: a purchase
 * comes back cancelled and nothing is held. Only a test sets "paid"; then BillingActivity answers
 * with purchase data and a signature, and the purchase stays held until it is consumed.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_PAYLOAD = "developer_payload";
    private static final String PRICE = "US$0.99";

    /** Set only by tests: purchases come back paid. */
    static boolean paid;
    /** Unconsumed purchases by purchase token: {purchase data, signature}. */
    private static final Map<String, String[]> held = new LinkedHashMap<>();

    private boolean connected;

    /**
     * The returned object is connected at once; binding Google Play's real service with
     * bindService connects only later, in onServiceConnected.
     */
    public static InAppBillingService bind(Context context) {
        InAppBillingService service = new InAppBillingService();
        service.connected = true;
        return service;
    }

    public void unbind() {
        connected = false;
    }

    public Bundle getSkuDetails(String productId) throws JSONException {
        Bundle result = response(BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> details = new ArrayList<>();
        if (!TextUtils.isEmpty(productId)) {
            details.add(new JSONObject().put("productId", productId).put("type", "inapp").put("price", PRICE).toString());
        }
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    public Bundle getBuyIntent(Context context, String productId, String developerPayload) {
        Bundle result = response(TextUtils.isEmpty(productId) ? BILLING_RESPONSE_RESULT_ERROR : BILLING_RESPONSE_RESULT_OK);
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PAYLOAD, developerPayload);
        // A plain Intent is stored under BUY_INTENT here, while Google Play's service returns a
        // PendingIntent under this key.
        result.putParcelable(BUY_INTENT, intent);
        return result;
    }

    public Bundle getPurchases() {
        Bundle result = response(BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (held) {
            for (String[] purchase : held.values()) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    public int consumePurchase(String purchaseToken) {
        synchronized (held) {
            return held.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }

    private Bundle response(int code) {
        if (!connected) {
            throw new IllegalStateException("Billing service is not bound");
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }

    /** The answer of the purchase screen: null while unpaid, else {purchase data, signature}. */
    static String[] purchase(String packageName, String productId, String developerPayload) throws JSONException {
        if (!paid) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 18))
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString();
        String[] purchase = {data, sign(data)};
        synchronized (held) {
            held.put(token, purchase);
        }
        return purchase;
    }

    private static String sign(String data) {
        try {
            // The signature is a Base64 SHA-256 digest of the data, not the RSA signature Google
            // Play makes with the app's key, so it cannot be verified with the app's public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
