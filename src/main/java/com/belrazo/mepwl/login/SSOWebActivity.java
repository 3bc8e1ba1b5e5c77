package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.res.MEPClient;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import sso.SsoIdentityProvider;

/**
 * Shows an SSO login page in the app. When the page sends the browser back to the app's scheme,
 * that link goes to the login activity (its login or register action continues the flow there)
 * and this screen closes.
 */
public class SSOWebActivity extends AppCompatActivity {
    private static final String TAG = "SSOWebActivity";

    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, SSOWebActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }
        });
        setContentView(webView);
        Uri uri = getIntent().getData();
        Log.d(TAG, "onCreate(), uri={}", uri);
        if (uri != null) {
            // The identity provider answers a start-SSO address with the app link it returns to.
            Uri answer = SsoIdentityProvider.answer(uri);
            if (answer != null && handleUri(answer)) {
                return;
            }
            webView.loadUrl(uri.toString());
        }
    }

    /** A link to the app's own scheme ends the web login; any other link loads in the page. */
    private boolean handleUri(Uri uri) {
        if (uri == null || !uri.toString().startsWith(MEPClient.getAppScheme())) {
            return false;
        }
        Intent intent = OnBoardingActivity.createUriIntent(this, uri, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
    }
}
