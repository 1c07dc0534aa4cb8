/*
 * Stand-in for Google Play's purchase screen: answers at once, as InAppBillingService says.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

/**
 * Maps InAppBillingService.purchase to the activity result: null is a user cancel, a JSONException
 * an error, else OK with data and signature.
 */
public class BillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        try {
            String[] purchase = InAppBillingService.purchase(getPackageName(),
                    request.getStringExtra(InAppBillingService.EXTRA_PRODUCT_ID),
                    request.getStringExtra(InAppBillingService.EXTRA_PAYLOAD));
            if (purchase == null) {
                answer.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
                setResult(RESULT_CANCELED, answer);
            } else {
                answer.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
                answer.putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchase[0]);
                answer.putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, purchase[1]);
                setResult(RESULT_OK, answer);
            }
        } catch (JSONException e) {
            answer.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
            setResult(RESULT_CANCELED, answer);
        }
        finish();
    }
}
