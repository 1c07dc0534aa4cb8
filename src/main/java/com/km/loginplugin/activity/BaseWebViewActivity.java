/*
 * Shows one web page in a WebView under a toolbar with a back button, a title and a loading
 * indicator. onCreate reads the start URL from the intent, fills its #ID# and #TOKEN# placeholders
 * from LoginSdk, and then initViews configures the WebView and loads that URL. The start URL stays
 * in the url field, and back handling compares it with the current page. Page start, load, error,
 * link opening, page closing and the JavaScript bridge all go through protected hooks that
 * subclasses override. onResume asks the page to run its reLoad function.
 */
package com.km.loginplugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvario.mypet.R;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.util.HttpHelper;
import com.km.loginplugin.util.Logger;
import com.km.loginplugin.util.NetworkUtil;
import com.km.loginplugin.views.LoadingTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 基础网页Activity类,添加了一些常用功能
 */
public class BaseWebViewActivity extends Activity implements View.OnClickListener {

    /**
     * The start URL after placeholder filling. handleBack and isAtHomePage compare against it, and
     * openUrl leaves it unchanged.
     */
    protected String url;
    protected WebView webView;
    protected LoadingTextView loadingText;
    private String title;
    private LinearLayout noNetLayout;
    private TextView titleText;
    private ImageView backButton;
    private String defaultUserAgent;
    private Boolean hideBottomTool;
    /**
     * Comes from isJump2FirstPage and defaults to true. When true, back from a deeper page reloads
     * the start URL instead of stepping through history.
     */
    private Boolean jumpToFirstPage;
    private boolean active = false;
    private boolean initialized = false;

	/* 页面处理区 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        url = intent.getStringExtra("base_webview_url");
        intent.getIntExtra("extra_uid", 0);
        if (url.contains("#ID#")) {
            // For example, with user id 42, a URL ending in uid=#ID# becomes uid=42. A null token
            // puts an empty string in place of #TOKEN#.
            url = url.replaceAll("#ID#", String.valueOf(LoginSdk.getUserId()));
        }
        if (url.contains("#TOKEN#")) {
            url = url.replace("#TOKEN#", LoginSdk.getUserToken() == null ? "" : LoginSdk.getUserToken());
        }
        title = intent.getStringExtra("actionbar_title");
        jumpToFirstPage = intent.getBooleanExtra("isJump2FirstPage", true);
        hideBottomTool = intent.getBooleanExtra("isNoShowBottomTool", true);
        initViews();
        // The intent's title is shown only when a URL was given. onReceivedTitle may later replace
        // it with the page's own title.
        if (!TextUtils.isEmpty(url)) {
            titleText.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Calls the page's reLoad function on every resume, including the first one right
            // after onCreate.
            webView.loadUrl("javascript:reLoad()");
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /** 初始化View */
    private void initViews() {
        backButton = findViewById(R.id.tool_bar_back);
        titleText = findViewById(R.id.tool_bar_title);
        backButton.setOnClickListener(this);

        noNetLayout = findViewById(R.id.no_net_layout);
        // The no-network banner is set once, from the network state at creation.
        if (NetworkUtil.isNetworkAvailable()) {
            noNetLayout.setVisibility(View.GONE);
        } else {
            noNetLayout.setVisibility(View.VISIBLE);
        }
        loadingText = findViewById(R.id.loading_text);
        loadingText.setText(R.string.loading);
        loadingText.show();
        webView = findViewById(R.id.base_webview_wv);
        WebSettings webSettings = webView.getSettings();
        defaultUserAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(HttpHelper.getUserAgent());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // TEXT_AUTOSIZING exists only from KitKat onward, so older versions fall back to
        // SINGLE_COLUMN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Deprecated
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onPageError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    openUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageStart(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String s) {
                // An empty title is ignored, so the toolbar keeps the previous one.
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                super.onReceivedTitle(view, s);
                title = s;
                titleText.setText(title);
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean isHandled = false;
                // 处理返回事件
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack();
                    isHandled = true;
                }
                return isHandled;
            }
        });
        // The bridge comes from createJsBridge, so subclasses can add methods that page JavaScript
        // calls through the JSInterface object.
        webView.addJavascriptInterface(createJsBridge(), "JSInterface");
        webView.setDrawingCacheEnabled(true);
        loadUrl(url);
    }

    private void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            webView.loadUrl(url);
            // 只记录主机名，链接中可能带有用户令牌
            Logger.info("TEST", "web:" + host);
        }
    }

    /** 网页出错回调 */
    protected void onPageError(WebView view, int errorCode, String description, String failingUrl) {

    }

    /** 网页加载完成时的回调 */
    protected void onPageLoaded(String url) {
        // Subclasses overriding this need to call super, or the loading indicator stays on screen.
        loadingText.hide();
    }

    /** 网页开始加载时的回调 */
    protected void onPageStart(String url) {

    }

    /** 在当前WebView里打开链接 */
    protected void openUrl(String url) {
        loadUrl(url);
    }

    /**
     * 关闭本页面
     */
    protected void finishPage() {
        finish();
    }

    /**
     * Both modes close the page when it is at the start URL or has no history. Otherwise, with
     * jumpToFirstPage the start URL is reloaded, and without it the WebView goes back one page.
     * For example, three pages deep with jumpToFirstPage true, the first back returns to the start
     * page and the second closes it.
     */
    private void handleBack() {
        if (jumpToFirstPage) {
            // 如果是在主页，则直接退出该网页
            if (isAtHomePage() || !webView.canGoBack()) {
                finishPage();
            } else {
                loadUrl(url);
            }
        } else {
            if (isAtHomePage() || !webView.canGoBack()) {
                finishPage();
            } else {
                webView.goBack();
            }
        }
    }

	/* UI事件处理区 */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_bar_back:
                // The toolbar button closes the Activity directly, whereas the back key goes
                // through handleBack and finishPage.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        active = false;
        super.onDestroy();
        if (webView != null) {
            // clearCache(false) drops only the in-memory cache and keeps disk files, before the
            // WebView is released.
            webView.clearCache(false);
            webView.destroy();
        }
    }

    /* 内部方法区 */
    private boolean isAtHomePage() {
        // A null current URL counts as home, so back closes the page. The current URL is decoded
        // before the comparison, so a percent-encoded copy of the start URL still matches. If
        // decoding throws, the result stays false.
        boolean isHome = false;
        try {
            String curUrl = webView.getUrl();
            if (curUrl == null) {
                isHome = true;
            } else {
                isHome = url.equals(URLDecoder.decode(curUrl, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return isHome;
    }

    protected JsBridge createJsBridge() {
        return new JsBridge();
    }

    /** JS调用原生的方法 */
    public class JsBridge {
        @JavascriptInterface
        public void onSignParams(String params) {}
    }
}
