/*
 * Builds a link in two token steps. generateLink first gets an access token from the profile
 * interactor, and then requestSrlToken sends a GET through the SDK client to an endpoint on the
 * host of the item's URL, carrying that token. handleTokenResponse reads a "token" field from the
 * JSON in the reply's content and substitutes it for the "$srltoken" placeholder in the item URL.
 * Failures go to onError with the upstream code, with 400 for a missing or malformed URL, or with
 * 401 when no token is obtained.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.workflow.ServiceLocator;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import app.callback.BooleanCallback;

public class SrlQuickLinkProvider implements QuickLinkProvider {

    private void requestSrlToken(final AppItem item, String token, final BooleanCallback<String> callback) {
        // This check runs before parsing, so a missing URL gets the same 400 error as a malformed
        // one.
        if(item == null || TextUtils.isEmpty(item.getUrl())) {
            if(callback != null) {
                callback.onError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid request");
            }
            return;
        }

        try {
            URL url = new URL(item.getUrl());
            // Only the host of the item URL is kept; the request uses a fixed https scheme and its
            // own path.
            String host = url.getHost();
            Request request = new Request("SEND_HTTP_REQUEST");
            request.setRequestId(UUID.randomUUID().toString());
            // Each request gets a fresh random id and carries the current user's flow id as its
            // object id.
            request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
            request.put("method", "GET");
            // The two placeholders in the template are replaced as plain text with the host and
            // the access token.
            request.put("url", "https://{{host}}/srltoken?moxtratoken={{token}}".replace("{{host}}", host).replace("{{token}}", token));
            Log.d("SRLServiceProvider", "fetchSRLToken: req={}", request);
            // The reply arrives asynchronously through onTokenResponse.
            ServiceLocator.getSdkClient().sendRequest(request, (response1, token1) -> onTokenResponse(item, callback, response1, token1));
        } catch (MalformedURLException e) {
            if(callback != null) {
                callback.onError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid request");
            }
            e.printStackTrace();
        }
    }

    /**
     * Adapts the SDK response callback to handleTokenResponse and drops the second token argument.
     */
    private static void onTokenResponse(AppItem item, BooleanCallback callback, ApiResponse apiResponse, String token) {
        handleTokenResponse(item, callback, apiResponse);
    }

    private static void handleTokenResponse(AppItem item, BooleanCallback<String> callback, ApiResponse apiResponse) {
        Log.d("SRLServiceProvider", "fetchSRLToken: resp received");
        boolean success = false;
        // success stays false unless a non-empty token is found, so a failed reply, missing data,
        // unparsable content or an empty token all end in the single 401 error below.
        if(apiResponse.isSuccess()) {
            ResponseData data = apiResponse.getData();
            if(data != null) {
                String content = data.getString("content");
                try {
                    JSONObject contentJson = new JSONObject(content);
                    String srlToken = contentJson.optString("token");
                    if(!TextUtils.isEmpty(srlToken)) {
                        success = true;
                        if(callback != null) {
                            // Every occurrence of "$srltoken" is replaced; for example, a URL
                            // ending in "?t=$srltoken" with token abc ends in "?t=abc".
                            callback.onSuccess(item.getUrl().replace("$srltoken", srlToken));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("SRLServiceProvider", "fetchSRLToken: success={}", success);
        // Runs only when onSuccess was not called, so the callback never gets both results.
        if(callback != null && !success) {
            callback.onError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid access token");
        }
    }

    @Override
    public void generateLink(final AppItem item, final BooleanCallback<String> callback) {
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                // An empty access token is reported as a 401 failure and no request is sent.
                if(!TextUtils.isEmpty(token)) {
                    requestSrlToken(item, token, callback);
                } else if(callback != null) {
                    callback.onError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid access token");
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // Access token errors pass on with their own code and message.
                if(callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
