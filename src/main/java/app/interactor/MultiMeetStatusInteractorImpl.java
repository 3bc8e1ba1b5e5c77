/*
 * Polls the server for the account's meet status and maps each answer onto a SessionListener.
 * join() stores the meet key and the listener that later queries use. stop() sends one
 * QUERY_MEET_STATUS_BY_ACCOUNT request, and its response handler posts message 100 to a
 * main-thread Handler two seconds later; that handler calls stop() again, so queries repeat for as
 * long as the handler exists. refresh() cancels pending messages and drops the handler, which ends
 * the loop, and start() only calls refresh().
 */
package app.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.workflow.ServiceLocator;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * Data access layer interactor of multi-user meet status.
 *
 */
public class MultiMeetStatusInteractorImpl implements SessionManager {
    private static final String TAG = "MultiMeetStatusInteractorImpl";

    private SdkClient client;
    /**
     * Set from the first successful response while it is still empty; later responses leave it
     * unchanged.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);
    private final String accountId;
    private SessionManager.SessionListener listener;
    private String meetKey;

    /**
     * Bound to the main looper, so the message-100 handling and the stop() it calls run on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // message 100 triggers the next status query
            if(msg.what == 100){
                stop();
            }
        }
    };

    public MultiMeetStatusInteractorImpl(final String accountId){
        this.accountId = accountId;
        this.client = ServiceLocator.getSdkClient();
    }

    @Override
    public void start(){
        refresh();
    }

    @Override
    public void stop(){

        // account_id and meet_key are sent only when non-empty, so meet_key is absent until join()
        // has stored one.
        final Request request = new Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            request.put("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            request.put("meet_key", meetKey);
        }
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String error) {
                if (response.isSuccess()) {
                    final ResponseData responseData = response.getData();
                    if (responseData != null) {
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(responseData.getString("board_id"));
                        }
                        final String status = responseData.getString("meet_status");
                        final int aosmStatus = responseData.getInt("aosm_status");
                        final long rsvpUpdatedTime = responseData.getLong("aosm_status_updated_time");
                        Log.d(TAG, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);

                        // Only these four statuses reach the listener; any other status is logged
                        // and otherwise ignored.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onProgress(aosmStatus, rsvpUpdatedTime);
                            }
                        }else if( "MEET_ENDED".equals(status)){
                            if (listener != null) {
                                listener.onDisconnected();
                            }
                        }else if( "MEET_STATUS_USER_DID_JOINED".equals(status)){
                            if (listener != null) {
                                listener.onReady();
                            }
                        }else if( "MEET_STATUS_USER_DID_DECLINED".equals(status)){
                            if (listener != null) {
                                listener.onConnected();
                            }
                        }
                    }
                }
                // This step is reached after a failed response too, so polling continues through
                // errors. Once refresh() has set the handler to null, nothing more is scheduled.
                if(handler != null){
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });

    }

    @Override
    public void refresh(){
        Log.d(TAG, "unsubscribe: ");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void join(String meetKey, SessionListener listener) {
        // Only later stop() calls read these values; with a null listener, statuses are logged but
        // not delivered.
        this.meetKey = meetKey;
        this.listener = listener;
    }
}
