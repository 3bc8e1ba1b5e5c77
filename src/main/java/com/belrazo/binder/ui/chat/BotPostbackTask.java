package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import Cc.A_2;
import Cc.C_2;
import Cc.D_2;
import Cc.E_2;
import Cc.G_2;
import Cc.b_2;
import Cc.e_2;
import Cc.f_2;
import Cc.p_2;
import Cc.y_2;

import app.interactor.AppContext;
import app.interactor.SessionManager;
import app.model2.Feed;
import network.NetworkConfig;
import app.page.BaseView;
import app.res.R;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Sends a bot postback for one feed on a background thread. Failure is reported to the view when
 * the task completes.
 */
public class BotPostbackTask extends AsyncTask {
    private static final String TAG = "o";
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
        Integer ret = sendPostback(binder, text, payload, clientId, baseUrl);
        return ret;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (view != null) {
            view.hideLoading();
        }
        // 20 is the only non-zero value sendPostback returns, and only for a missing view token.
        // HTTP errors are just logged in the callback, so they still yield 0 and show no message.
        if (((Integer) result).intValue() == 20) {
            if (view != null) {
                view.showErrorMessage(AppContext.getResourceString(R.string.bot_postback_failed));
            }
        }
        super.onPostExecute(result);
    }

    public Integer sendPostback(Feed binder, String text, String payload, String clientId, String baseUrl) {
        Integer ret = 0;
        // Without a view token nothing is sent.
        if (binder.getViewToken() == null) {
            return 20;
        }

        // For example, board "B1" and sequence 42 give <baseUrl>/board/B1/callback/42.
        String urlStr = baseUrl + "/board/" + binder.getBoardId() + "/callback/" + binder.getFeedSequence();
        PostbackUser u = new PostbackUser();
        u.userId = SessionManager.getInstance().getCurrentUser().getUserId();
        u.userName = SessionManager.getInstance().getCurrentUser().getDisplayName();
        PostbackContent c = new PostbackContent();
        c.text = text;
        // A null payload is sent as an empty string, so Gson always writes the key. A null text is
        // left as is, and Gson omits null fields by default.
        c.payload = payload == null ? "" : payload;
        PostbackTarget t = new PostbackTarget();
        t.id = binder.getBoardId();
        t.objectType = "binder";
        PostbackEvent ev = new PostbackEvent();
        // Epoch milliseconds, sent as a string.
        ev.timestamp = String.valueOf(System.currentTimeMillis());
        ev.user = u;
        ev.postback = c;
        ev.target = t;
        PostbackRequest r = new PostbackRequest();
        // The message id is the same feed sequence used in the URL.
        r.messageId = String.valueOf(binder.getFeedSequence());
        r.binderId = binder.getBoardId();
        r.messageType = "bot_postback";
        // The actor's user group wins. With no actor, or an empty group id, the current user's
        // group is used.
        String userGroupId = binder.getActor2() != null ? binder.getActor2().getUserGroupId() : "";
        r.orgId = userGroupId.isEmpty() ? SessionManager.getInstance().getCurrentUser().getUserGroupId() : userGroupId;
        r.clientId = clientId;
        r.event = ev;
        A_2.a_2 builder = new A_2.a_2();
        // The proxy is taken from NetworkConfig on every send. The authenticator re-reads it and
        // adds Proxy-Authorization only when both name and password are non-empty.
        if (NetworkConfig.getInstance().getProxy() != null) {
            builder.G(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(NetworkConfig.getInstance().getProxy().proxy, NetworkConfig.getInstance().getProxy().port)))
                    .H(new b_2() {
                        @Override
                        public C_2 a(G_2 route, E_2 response) throws IOException {
                            if (NetworkConfig.getInstance().getProxy() != null && !TextUtils.isEmpty(NetworkConfig.getInstance().getProxy().name) && !TextUtils.isEmpty(NetworkConfig.getInstance().getProxy().pass)) {
                                String credential = p_2.a(NetworkConfig.getInstance().getProxy().name, NetworkConfig.getInstance().getProxy().pass);
                                return response.t0().h().c("Proxy-Authorization", credential).b();
                            } else {
                                return response.t0().h().b();
                            }
                        }
                    });
        }
        A_2 httpClient = builder.a();
        Gson gson = new Gson();
        String json = gson.toJson(r);

        D_2 reqBody = D_2.d(y_2.g("application/json"), json);

        // The Cookie carries the binder's current user id and token.
        C_2 request1 = new C_2.a_2().a("Cookie", String.format("c_user=%1s; token=%2s;", binder.getCurrentUserId(), binder.getCurrentUserToken())).j(urlStr).f(reqBody).b();
        httpClient.a(request1)
                .t0(new f_2() {
                    @Override
                    public void b(e_2 call, IOException e) {
                        Log.e(TAG, "botPostBack Exception:" + e.getMessage());
                    }
                    @Override
                    public void a(e_2 call, E_2 response) throws IOException {
                        Log.d(TAG, "botPostBack result:" + response);
                    }
                });
        return ret;
    }

    static class PostbackUser {
        @T5.c_2("id")
        String userId;
        @T5.c_2("name")
        String userName;
    }

    static class PostbackContent {
        @T5.c_2("text")
        String text;
        @T5.c_2("payload")
        String payload;
    }

    static class PostbackTarget {
        @T5.c_2("id")
        String id;
        @T5.c_2("object_type")
        String objectType;
    }

    static class PostbackEvent {
        @T5.c_2("timestamp")
        String timestamp;
        @T5.c_2("user")
        PostbackUser user;
        @T5.c_2("postback")
        PostbackContent postback;
        @T5.c_2("target")
        PostbackTarget target;
    }

    static class PostbackRequest {
        @T5.c_2("message_id")
        String messageId;
        @T5.c_2("message_type")
        String messageType;
        @T5.c_2("binder_id")
        String binderId;
        @T5.c_2("client_id")
        String clientId;
        @T5.c_2("org_id")
        String orgId;
        @T5.c_2("access_token")
        String accessToken;
        @T5.c_2("event")
        PostbackEvent event;
    }
}
