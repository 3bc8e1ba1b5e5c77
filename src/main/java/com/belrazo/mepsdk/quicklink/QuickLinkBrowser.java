/*
 * Builds the launch intent from an AppItem's URL and name, then shows the URL in a single WebView
 * with JavaScript on. createIntent sets no "jwt" extra, so the caller must add one for the token
 * to be appended.
 */
package com.belrazo.mepsdk.quicklink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.actionitems.AppItem;
import app.page.BaseActivity;

/**
 * Opens a quick link inside the app, in a web view: the link's URL, with the "jwt" extra, when
 * given, added as its "jwt" query parameter, as the outside browser gets it.
 */
public class QuickLinkBrowser extends BaseActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    public static Intent createIntent(Context context, AppItem item) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        intent.putExtra(EXTRA_URL, item.getUrl());
        intent.putExtra(EXTRA_TITLE, item.getName());
        // A context that is not an Activity can only start this activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this web view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL, the screen closes before it loads anything.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        String jwt = getIntent().getStringExtra("jwt");
        if (!TextUtils.isEmpty(jwt)) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("jwt", jwt).build().toString();
        }
        webView.loadUrl(url);
    }
}
