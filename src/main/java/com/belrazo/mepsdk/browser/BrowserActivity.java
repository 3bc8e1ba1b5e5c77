/*
 * Opens a quick link's AppItem in a WebView. createIntent stores the item as an intent extra, and
 * onCreate reads it back. The screen closes at once when the item is missing or its URL is empty.
 */
package com.belrazo.mepsdk.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import app.actionitems.AppItem;
import app.page.BaseActivity;

/**
 * The in-app browser: opens a quick link's URL in a WebView, posting its data when its method is
 * POST. Screenshots are kept out unless the link allows them.
 */
public class BrowserActivity extends BaseActivity {

    private static final String EXTRA_ITEM = "app_item";

    public static Intent createIntent(Context context, AppItem item) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_ITEM, item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppItem item = (AppItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        if (item == null || TextUtils.isEmpty(item.getUrl())) {
            finish();
            return;
        }
        // Only a value of exactly 1 lets screenshots through. Any other value, 0 included, sets
        // FLAG_SECURE before any content is shown.
        if (item.getShowScreenshot() != 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The method is compared ignoring case, so "post" also posts, and a null method falls
        // through to loadUrl. Null post data is sent as an empty UTF-8 body.
        if ("POST".equalsIgnoreCase(item.getHttpMethod())) {
            String data = item.getPostData() == null ? "" : item.getPostData();
            webView.postUrl(item.getUrl(), data.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(item.getUrl());
        }
    }
}
