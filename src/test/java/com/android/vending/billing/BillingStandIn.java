/*
 * Lets tests set InAppBillingService's static paid flag, count the purchases getPurchases lists,
 * and reset both.
 */
package com.android.vending.billing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only access to the Google Play billing stand-in: sets it paid, or back to unpaid and empty. */
public final class BillingStandIn {

    public static void setPaid(boolean paid) {
        InAppBillingService.paid = paid;
    }

    public static int heldCount(Context context) {
        return InAppBillingService.bind(context).getPurchases()
                .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).size();
    }

    /**
     * Clears the flag, then consumes every listed purchase by its purchaseToken, so the next test
     * starts with none held.
     */
    public static void reset(Context context) throws JSONException {
        InAppBillingService.paid = false;
        InAppBillingService service = InAppBillingService.bind(context);
        for (String data : service.getPurchases().getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
            service.consumePurchase(new JSONObject(data).getString("purchaseToken"));
        }
    }
}
