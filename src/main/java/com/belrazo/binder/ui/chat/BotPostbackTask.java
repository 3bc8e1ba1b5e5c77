/*
 * Sends a chat bot postback for one feed to a callback URL as a JSON POST, run from an AsyncTask.
 * doInBackground builds the nested request body and hands it to OkHttp. The request carries the
 * user, the postback content, the target board and routing ids, and uses an HTTP proxy from
 * ProxyManager when one is set. onPostExecute then hides the view's progress and shows an error
 * only when the result is 20. The HTTP call itself is queued asynchronously, so its outcome is
 * only logged and never reaches the view.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Feed;
import network.ProxyManager;
import app.page.BaseView;
import app.res.R;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class BotPostbackTask extends AsyncTask {
    private static final String TAG = "o";
    /**
     * Constructor arguments kept for doInBackground, which passes them straight to sendPostback;
     * view may be null, and every use of it is guarded.
     */
    String text;
    BaseView view;
    String payload;
    Feed binder;
    String clientId;
    String baseUrl;

    public BotPostbackTask(Feed board, String text, String payload, String clientId, String postbackUrl, BaseView view) {
        this.binder = board;
        this.text = text;
        this.payload = payload;
        this.view = view;
        this.clientId = clientId;
        this.baseUrl = postbackUrl;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendPostback(binder, text, payload, clientId, baseUrl);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (view != null) {
            view.hideProgress();
        }
        // Only 20 counts as failure, and sendPostback returns it when the board has no view token;
        // 0 comes back once the request is queued.
        if (((Integer) result).intValue() == 20) {
            if (view != null) {
                view.showErrorMessage(AppContext.getResourceString(R.string.bot_postback_failed));
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Builds the body from the board and the current user, then queues the POST. The returned code
     * cannot reflect the HTTP result, because enqueue returns before any response arrives.
     */
    public Integer sendPostback(Feed binder, String text, String payload, String clientId, String baseUrl) {
        Integer ret = 0;
        if (binder.getViewToken() == null) {
            return 20;
        }

        // For baseUrl B, board id 7 and feed sequence 3 this gives B/board/7/callback/3.
        String urlStr = baseUrl + "/board/" + binder.getBoardId() + "/callback/" + binder.getFeedSequence();
        PostbackUser u = new PostbackUser();
        u.userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        u.userName = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
        PostbackContent c = new PostbackContent();
        c.text = text;
        // A null payload is sent as an empty string, so the payload key still appears in the JSON
        // instead of being dropped by Gson.
        c.payload = payload == null ? "" : payload;
        PostbackTarget t = new PostbackTarget();
        t.id = binder.getBoardId();
        t.objectType = "binder";
        PostbackEvent ev = new PostbackEvent();
        // Event time in epoch milliseconds, serialized as a string.
        ev.timestamp = String.valueOf(System.currentTimeMillis());
        ev.user = u;
        ev.postback = c;
        ev.target = t;
        PostbackRequest r = new PostbackRequest();
        r.messageId = String.valueOf(binder.getFeedSequence());
        r.binderId = binder.getBoardId();
        r.messageType = "bot_postback";
        // The org id comes from the board's actor2 user group when that is non-empty. A missing
        // actor2 yields an empty string, which falls back to the current user's group.
        String userGroupId = binder.getActor2() != null ? binder.getActor2().getUserGroupId() : "";
        r.orgId = userGroupId.isEmpty() ? MyProfileInteractorImpl.getInstance().getCurrentUser().getUserGroupId() : userGroupId;
        r.clientId = clientId;
        r.event = ev;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The proxy is taken from ProxyManager on every send. The authenticator re-reads it and
        // adds Proxy-Authorization only when both name and password are non-empty.
        if (ProxyManager.getInstance().getProxyInfo() != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyManager.getInstance().getProxyInfo().proxy, ProxyManager.getInstance().getProxyInfo().port)))
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            if (ProxyManager.getInstance().getProxyInfo() != null && !TextUtils.isEmpty(ProxyManager.getInstance().getProxyInfo().name) && !TextUtils.isEmpty(ProxyManager.getInstance().getProxyInfo().pass)) {
                                String credential = Credentials.basic(ProxyManager.getInstance().getProxyInfo().name, ProxyManager.getInstance().getProxyInfo().pass);
                                return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                            } else {
                                return null;
                            }
                        }
                    });
        }
        // A fresh client is built for each postback, so proxy settings changed in ProxyManager
        // apply to the next send.
        OkHttpClient httpClient = builder.build();
        Gson gson = new Gson();
        String json = gson.toJson(r);

        RequestBody reqBody = RequestBody.create(MediaType.parse("application/json"), json);

        // Session identity goes in a Cookie header built from the board's current user id and
        // token.
        Request request1 = new Request.Builder().addHeader("Cookie", String.format("c_user=%1s; token=%2s;", binder.getCurrentUserId(), binder.getCurrentUserToken())).url(urlStr).post(reqBody).build();
        // enqueue runs the call on OkHttp's own threads; the callbacks only log, and onResponse
        // closes the response to release its connection.
        httpClient.newCall(request1)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "botPostBack Exception:" + e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "botPostBack result:" + response);
                        response.close();
                    }
                });
        return ret;
    }

    static class PostbackUser {
        @SerializedName("id")
        String userId;
        @SerializedName("name")
        String userName;
    }

    static class PostbackContent {
        @SerializedName("text")
        String text;
        @SerializedName("payload")
        String payload;
    }

    /**
     * Target of the postback; sendPostback always sets objectType to binder.
     */
    static class PostbackTarget {
        @SerializedName("id")
        String id;
        @SerializedName("object_type")
        String objectType;
    }

    /**
     * Object nested under the request's event key, tying together time, user, postback content and
     * target.
     */
    static class PostbackEvent {
        @SerializedName("timestamp")
        String timestamp;
        @SerializedName("user")
        PostbackUser user;
        @SerializedName("postback")
        PostbackContent postback;
        @SerializedName("target")
        PostbackTarget target;
    }

    /**
     * Top-level JSON body. accessToken is never assigned here, and Gson by default omits null
     * fields, so no access_token key is sent.
     */
    static class PostbackRequest {
        @SerializedName("message_id")
        String messageId;
        @SerializedName("message_type")
        String messageType;
        @SerializedName("binder_id")
        String binderId;
        @SerializedName("client_id")
        String clientId;
        @SerializedName("org_id")
        String orgId;
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("event")
        PostbackEvent event;
    }
}
