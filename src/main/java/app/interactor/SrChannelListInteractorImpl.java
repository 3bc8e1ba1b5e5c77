/*
 * Fetches, and subscribes to, a stream's "sr_channels" list through the shared SdkClient, turning
 * each item into a BinderEntity. fetchMembers sends a one-shot request answered in
 * handleChannelListResponse. subscribeChannels registers a listener under pendingRequestId whose
 * onError reruns fetchMembers. pendingRequestId is the only mutable state.
 */
package app.interactor;

import android.text.TextUtils;

import app.model2.BinderEntity;
import app.text.StringUtils;
import app.workflow.ServiceLocator;
import com.belrazo.util.Log;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.ApiResponse.ResponseStatus;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SrChannelListInteractorImpl implements SrChannelListInteractor {
    public static final String TAG = "SRChannelListInteractorImpl";
    private SdkClient apiClient;
    /**
     * Id of the listener registered by subscribeChannels; null when none is registered.
     */
    private String pendingRequestId;

    public SrChannelListInteractorImpl() {
        apiClient = ServiceLocator.getSdkClient();
    }

    /**
     * A null or empty id means nothing is registered, so repeated calls, including through cancel,
     * do nothing harmful.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            apiClient.unregisterListener(pendingRequestId);
            pendingRequestId = null;
        }
    }

    /**
     * A null or empty streamId fails at once with 400 and sends nothing; otherwise one request
     * with a fresh random id is sent.
     */
    @Override
    public void fetchMembers(String streamId, ResultCallback<List<BinderEntity>> callback) {
        if (TextUtils.isEmpty(streamId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(streamId);
        req.put("property", "sr_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);
        apiClient.sendRequest(req, (response, targetId) -> {
            handleChannelListResponse(response, callback);
        });
    }

    /**
     * A null response is only logged and the callback is never called. On success, missing data or
     * an empty list still reports an empty list.
     */
    private void handleChannelListResponse(ApiResponse response, ResultCallback<List<BinderEntity>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderEntity> channels = new ArrayList();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> mentionsList = data.getList("sr_channels");
                if (mentionsList != null && !mentionsList.isEmpty()) {
                    for(ResponseData item : mentionsList) {
                        String streamId = item.getString("id");
                        BinderEntity entity = new BinderEntity();
                        entity.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
                        entity.setId(streamId);
                        channels.add(entity);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(channels);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    public void subscribeChannels(String streamId, ResultCallback<List<BinderEntity>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(streamId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }

        // Dropping the old listener first means calling twice leaves only the second one
        // registered.
        cancelPendingRequest();

        Request req = new Request("RETRIEVE_LIST");
        // Stored before registering so the listener key and the request id set below are the same
        // string.
        pendingRequestId = UUID.randomUUID().toString();

        apiClient.registerListener(pendingRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String targetId) {
                // An onError here triggers a full refetch that delivers the whole list to the same
                // callback again; onFailure events are ignored.
                fetchMembers(streamId, callback);
            }

            @Override
            public void onFailure(ApiResponse response, String targetId) {
                // do nothing
            }
        });
        req.setRequestId(pendingRequestId);
        req.setObjectId(streamId);
        req.put("property", "sr_channels");
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        apiClient.cancelRequest(req);
    }

    public void cancel() {
        cancelPendingRequest();
    }
}
