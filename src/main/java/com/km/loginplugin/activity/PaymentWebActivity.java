/*
 * Runs in-app purchases from a web page. The base WebView shows the page with the toolbar hidden,
 * and page JavaScript starts purchases through PaymentJsBridge. onCreate creates a BillingManager,
 * passes this Activity to its uploadPurchase and loads pending purchases. Billing setup for the
 * intent's product waits until the first page load finishes. BillingManager reports back through
 * showLoading, hideLoading and onBuySuccess; onBuySuccess calls the page's buySuccess function.
 */
package com.km.loginplugin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obvario.mypet.R;
import com.km.loginplugin.util.BillingManager;
import com.km.loginplugin.util.KMSDK;

public class PaymentWebActivity extends BaseWebViewActivity implements BillingManager.BillingCallback {

    private BillingManager payment;
    private boolean productRequested;
    /**
     * Set on each page error: true when that error has a non-empty description. When true, back
     * closes with RESULT_CANCELED; otherwise back is passed to the page's back function.
     */
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.tool_bar).setVisibility(View.GONE);
        payment = new BillingManager();
        payment.uploadPurchase(this);
        payment.loadPendingPurchases();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        payment.removeListener(this);
        payment.dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that BillingManager does not claim go to the default handling.
        if (!payment.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void finishPage() {
        if (loadFailed) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (webView != null) {
            webView.loadUrl("javascript:back()");
        }
    }

    @Override
    protected void onPageError(WebView view, int errorCode, String description, String failingUrl) {
        loadFailed = !TextUtils.isEmpty(description);
    }

    @Override
    protected void onPageLoaded(String url) {
        super.onPageLoaded(url);
        // Keeps initBilling to a single call, because onPageLoaded runs for every page the WebView
        // finishes loading.
        if (!productRequested) {
            productRequested = true;
            String productId = getIntent().getStringExtra("extra_product_id");
            payment.initBilling(productId);
        }
    }

    @Override
    protected JsBridge createJsBridge() {
        return new PaymentJsBridge();
    }

    @Override
    public void onBuySuccess() {
        if (webView != null) {
            webView.loadUrl("javascript:buySuccess()");
        }
    }

    @Override
    public void showLoading(String message) {
        if (!TextUtils.isEmpty(message)) {
            loadingText.setText(message);
        } else {
            loadingText.setText(R.string.loading);
        }
        loadingText.show();
    }

    @Override
    public void hideLoading() {
        loadingText.hide();
    }

    public class PaymentJsBridge extends JsBridge {
        @JavascriptInterface
        public void onPayProduct(final String orderId, final String productId, final String token, final String orderToken) {
            // 主动调用支付
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payment.startPurchase(PaymentWebActivity.this, orderId, productId, token, orderToken);
                }
            });
        }

        @JavascriptInterface
        public void backAppView(boolean success) {
            // JS主动返回
            Intent intent = new Intent();
            // RESULT_OK is set whatever the value of success. The caller reads the outcome from
            // the KMSDK pay-success extra.
            intent.putExtra(KMSDK.EXTRA_DATA_PAY_SUCCESS, success);
            setResult(RESULT_OK, intent);
            PaymentWebActivity.this.finish();
        }
    }
}
