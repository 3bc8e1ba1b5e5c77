/*
 * Follows a meeting's join status through the SDK client. join stores the meet key and the
 * SessionListener. stop builds a SUBSCRIBE_MEET_JOIN_STATUS request under a fresh id, registers a
 * handler for that id, and then passes the request to client.cancelRequest. refresh, which start
 * also runs, sends the matching unsubscribe and unregisters the handler. stop sets subscriptionId
 * and refresh clears it.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.network.SdkClient;
import android.text.TextUtils;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class MeetStatusInteractorImpl implements SessionManager {
    private static final String TAG = "MeetStatusInteractorImpl";
    /**
     * Set only by join, and put into the requests of stop and refresh, so it is null until join
     * runs.
     */
    private String meetKey;
    private String subscriptionId;
    private SessionListener listener;
    private SdkClient client;

    public MeetStatusInteractorImpl() {
        this.client = ServiceLocator.getSdkClient();
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void stop() {
        Request req = new Request("SUBSCRIBE_MEET_JOIN_STATUS");
        // Each call makes a new id. Calling stop twice without refresh in between replaces the
        // first id, so refresh unregisters only the latest one.
        subscriptionId = UUID.randomUUID().toString();
        req.setRequestId(subscriptionId);
        req.put("meet_key", meetKey);
        Log.i(TAG, "subscribe: req={}", req);

        client.registerListener(subscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse res, String notification) {
                // Replies arrive in onError; only SUCCESS ones are dispatched, and onFailure below
                // does nothing.
                if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData payload = res.getData();
                    if (payload != null) {
                        List<ResponseData> events = payload.getList("event");
                        if (events != null) {
                            for (ResponseData data : events) {
                                String eventName = data.getString("name");
                                int rsvpStatus = data.getInt("rsvp_status");
                                Log.d(TAG, "subscribe: eventName={}, rsvpStatus={}",
                                        eventName, rsvpStatus);
                                // Not-joined calls onProgress(rsvpStatus, 0), ended calls
                                // onDisconnected, declined calls onConnected, joined calls
                                // onReady, and RSVP-updated calls onError(rsvpStatus). Other names
                                // are skipped, and a null listener drops every event.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onProgress(rsvpStatus, 0L);
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onDisconnected();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onConnected();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onReady();
                                    }
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onError(rsvpStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse res, String notification) {

            }
        });
        client.cancelRequest(req);
    }

    @Override
    public void refresh() {
        // With no id there is nothing to end, so a second call in a row sends nothing.
        if (!TextUtils.isEmpty(subscriptionId)) {
            Request req = new Request("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscriptionId);
            req.put("meet_key", meetKey);
            // Sent without a callback, so the unsubscribe reply is not handled.
            client.sendRequest(req, null);

            client.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void join(String key, SessionListener listener) {
        this.meetKey = key;
        this.listener = listener;
    }
}
