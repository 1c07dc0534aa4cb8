/*
 * Drives the payment flow against the local AccountServer and the billing classes under
 * com.android.vending.billing. Before each test a fresh account is registered and logged in
 * through the dialog. The test then clicks pay to open PaymentWebActivity and plays the page's
 * part by calling its JavaScript bridge and WebViewClient through Robolectric shadows. Checks
 * cover toasts, activity results, URLs loaded into the WebView, the user's MY_TRANSACTION rows and
 * how many purchases billing still holds. After each test BillingStandIn.reset is handed main, and
 * the base class tears the activities down.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingActivity;
import com.android.vending.billing.BillingStandIn;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.activity.PaymentWebActivity;
import com.km.loginplugin.db.DatabaseManager;
import com.km.loginplugin.db.TransactionDao;
import com.km.loginplugin.util.KMSDK;
import com.km.loginplugin.util.UrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends SdkTestSupport {

    @Before
    public void logIn() {
        // newAccountName gives each test its own name, so registering on the server shared by the
        // whole class does not clash with earlier tests.
        String name = newAccountName();
        registerOnServer(name, "secret12", null);
        logInThroughDialog(R.id.login_tv, name, "secret12");
    }

    @After
    public void resetBilling() throws Exception {
        BillingStandIn.reset(main);
    }

    private PaymentWebActivity openPayment() {
        click(main.getWindow().getDecorView(), R.id.pay_tv);
        return startNext(main, PaymentWebActivity.class);
    }

    /** Clicks pay and only creates the page, so its first loaded address is still the payment page's. */
    private ActivityController<PaymentWebActivity> createPayment() {
        click(main.getWindow().getDecorView(), R.id.pay_tv);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // create() stops before start and resume, so the test sees the page right after onCreate.
        // The controller is not in SdkTestSupport's list, so the caller has to destroy it.
        return Robolectric.buildActivity(PaymentWebActivity.class, intent).create();
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.base_webview_wv);
    }

    private static PaymentWebActivity.PaymentJsBridge bridge(Activity page) {
        // The bridge is the object the page registered under the JavaScript name JSInterface;
        // calling its methods directly takes the place of calls from the page's script.
        return (PaymentWebActivity.PaymentJsBridge) shadowOf(webView(page)).getJavascriptInterface("JSInterface");
    }

    private static void pageFinished(Activity page) {
        WebView webView = webView(page);
        // Robolectric's WebView loads nothing and raises no client callbacks, so the finished
        // event is sent by hand with the current URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** Buys from the page's bridge and hands Google Play's answer back to the page. */
    private String buy(PaymentWebActivity page, String orderId) {
        bridge(page).onPayProduct(orderId, "pet_food_100", LoginSdk.getUserToken(), "order-token");
        // BillingActivity finishes inside onCreate, so its result is already set here. The toast
        // count is taken before that result reaches the page, so nextToast waits for the toast the
        // page shows in answer.
        BillingActivity googlePlay = startNext(page, BillingActivity.class);
        int toasts = ShadowToast.shownToastCount();
        returnResult(page, googlePlay);
        return nextToast(toasts);
    }

    private static int[] statusAndTradeId(String orderId) {
        // Reads both columns for one transaction_id straight from the user's transaction database.
        // The assertion fails when no row exists, and the cursor is closed in either case.
        Cursor cursor = DatabaseManager.getInstance().getTransactionDatabase().rawQuery(
                "select complete_status, trade_id from MY_TRANSACTION where transaction_id=?", new String[]{orderId});
        try {
            assertTrue(cursor.moveToFirst());
            return new int[]{cursor.getInt(0), cursor.getInt(1)};
        } finally {
            cursor.close();
        }
    }

    @Test
    public void payOpensThePaymentPageForTheLoggedInUser() {
        ActivityController<PaymentWebActivity> created = createPayment();
        PaymentWebActivity page = created.get();

        String url = shadowOf(webView(page)).getLastLoadedUrl();
        // The expected prefix is paymentUrl with the session filled in: for token abc and uid 7,
        // SdkTestSupport's pattern gives .../payment/index.php?token=abc&uid=7 followed by "&".
        // The product id parameter must come after that.
        assertTrue(url, url.startsWith(UrlConfig.paymentUrl.replace("#TOKEN#", LoginSdk.getUserToken())
                .replace("#ID#", String.valueOf(LoginSdk.getUserId())) + "&"));
        assertTrue(url, url.contains("&" + KMSDK.MAP_KEY_PRODUCT_ID + "=pet_food_100"));
        assertEquals(View.GONE, page.findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_text).getVisibility());
        created.destroy();
    }

    @Test
    public void payAfterReleaseSendsNoUserToThePage() {
        // release clears the id to 0 and the token to null (see KMSDKTest), so the page is
        // expected to get an empty token and uid 0.
        KMSDK.release();
        ActivityController<PaymentWebActivity> created = createPayment();

        String url = shadowOf(webView(created.get())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(UrlConfig.paymentUrl.replace("#TOKEN#", "").replace("#ID#", "0") + "&"));
        created.destroy();
    }

    @Test
    public void finishedPageLooksTheProductUpOnce() {
        PaymentWebActivity page = openPayment();
        int toasts = ShadowToast.shownToastCount();
        // Two finished events for pet_food_100 are expected to hide the loading text with no
        // toast. The second page comes from KMSDK.pay with only a role id and no product id. Over
        // its two finished events it is expected to show the buy_no_product toast exactly once.
        pageFinished(page);
        pageFinished(page);
        assertEquals(View.GONE, page.findViewById(R.id.loading_text).getVisibility());
        assertEquals(toasts, ShadowToast.shownToastCount());

        KMSDK.pay(main, Collections.singletonMap(KMSDK.MAP_KEY_ROLE_ID, "1"));
        PaymentWebActivity noProduct = startNext(main, PaymentWebActivity.class);
        pageFinished(noProduct);
        pageFinished(noProduct);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.buy_no_product), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseShowsFailureAndRecordsNothing() {
        PaymentWebActivity page = openPayment();

        // paid is not set here, so InAppBillingService.purchase returns null and BillingActivity
        // answers RESULT_CANCELED. The page then shows buy_in_failure and records nothing.
        assertEquals(string(R.string.buy_in_failure), buy(page, "order-unpaid"));
        assertEquals(0, TransactionDao.getInstance().getIncompleteTransactions().size());
        assertEquals(0, BillingStandIn.heldCount(main));
    }

    @Test
    public void bridgeBackReturnsThePayResultToTheGame() {
        PaymentWebActivity page = openPayment();

        // true is expected to finish the page with RESULT_OK; once that result is handed to main,
        // the game shows "paid: true".
        bridge(page).backAppView(true);

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        returnResult(main, page);
        assertEquals("paid: true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksThePageOrCancelsAfterAPageError() {
        PaymentWebActivity page = openPayment();
        // Before any error, back is passed to the page's script as javascript:back() and the page
        // stays open. After the page reports a load error, back is expected to finish it with
        // RESULT_CANCELED.
        page.onBackPressed();
        assertEquals("javascript:back()", shadowOf(webView(page)).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        WebView webView = webView(page);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", webView.getUrl());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void paidPurchaseIsConfirmedConsumedAndCompleted() {
        BillingStandIn.setPaid(true);
        PaymentWebActivity page = openPayment();
        // nanoTime keeps the order id unique across runs that share the user's database.
        String orderId = "order-" + System.nanoTime();

        assertEquals(string(R.string.buy_in_success), buy(page, orderId));

        assertTrue(main.getDatabasePath(LoginSdk.getUserId() + ".db").exists());
        // The confirmed row is expected at status 1 with a positive trade id, and billing is
        // expected to hold nothing, so the purchase was consumed.
        int[] row = statusAndTradeId(orderId);
        assertEquals(1, row[0]);
        assertTrue(row[1] > 0);
        assertEquals(0, TransactionDao.getInstance().getIncompleteTransactions().size());
        assertEquals(0, BillingStandIn.heldCount(main));
        assertEquals("javascript:buySuccess()", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void unconfirmedPurchaseIsSentAgainByTheNextPaymentPage() throws Exception {
        BillingStandIn.setPaid(true);
        String receiptUrl = UrlConfig.receiptUrl;
        // Port 0 makes the socket take a free port, and closing it at the end of the try block
        // leaves nothing listening there, so the receipt request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            UrlConfig.receiptUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/googleplay/getReceipt.php";
        }
        PaymentWebActivity page = openPayment();
        String orderId = "order-" + System.nanoTime();

        assertEquals(string(R.string.unknown_err), buy(page, orderId));
        assertEquals(1, TransactionDao.getInstance().getIncompleteTransactions().size());
        assertEquals(1, BillingStandIn.heldCount(main));

        UrlConfig.receiptUrl = receiptUrl;
        // With the real receipt address restored, the page is left and opened again; the new page
        // is expected to resend the incomplete purchase, show success, set status 1 and consume
        // it.
        bridge(page).backAppView(false);
        int toasts = ShadowToast.shownToastCount();
        openPayment();
        assertEquals(string(R.string.buy_in_success), nextToast(toasts));
        assertEquals(1, statusAndTradeId(orderId)[0]);
        assertEquals(0, BillingStandIn.heldCount(main));
    }

    @Test
    public void refusedReceiptStaysIncompleteInTheDatabaseOfItsUser() {
        BillingStandIn.setPaid(true);
        PaymentWebActivity page = openPayment();
        // Changing the token after the page opened sends the receipt with a token the server
        // refuses. The toast is expected to carry the server's message and code 2001.
        LoginSdk.setUserToken("stale-token");
        assertEquals("Not logged in(2001)", buy(page, "order-" + System.nanoTime()));
        assertEquals(1, TransactionDao.getInstance().getIncompleteTransactions().size());
        assertEquals(1, BillingStandIn.heldCount(main));

        String other = newAccountName();
        registerOnServer(other, "secret34", null);
        // Logging in another account through the logout view switches to that user's own <id>.db,
        // which is expected to hold no incomplete row, so the refused purchase stays with the
        // first user.
        logInThroughDialog(R.id.logout_tv, other, "secret34");

        assertEquals(0, TransactionDao.getInstance().getIncompleteTransactions().size());
        assertTrue(main.getDatabasePath(LoginSdk.getUserId() + ".db").exists());
    }

    @Test
    public void purchaseHeldByGooglePlayButNeverRecordedIsRecordedAndConfirmed() {
        BillingStandIn.setPaid(true);
        PaymentWebActivity page = openPayment();
        String orderId = "order-" + System.nanoTime();
        // The purchase is bought, but BillingActivity's result never reaches the page before the
        // page is left. Billing holds it and no row records it, yet opening the page again is
        // expected to record, confirm and consume it.
        bridge(page).onPayProduct(orderId, "pet_food_100", LoginSdk.getUserToken(), "order-token");
        startNext(page, BillingActivity.class);
        bridge(page).backAppView(false);
        assertEquals(1, BillingStandIn.heldCount(main));
        int toasts = ShadowToast.shownToastCount();

        openPayment();

        assertEquals(string(R.string.buy_in_success), nextToast(toasts));
        assertEquals(1, statusAndTradeId(orderId)[0]);
        assertEquals(0, BillingStandIn.heldCount(main));
    }
}
