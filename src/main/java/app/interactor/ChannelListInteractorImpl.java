/*
 * Keeps the routing channels of one group in step with the server and hands out shared
 * BinderEntity objects for them. setGroup records the group and a change listener, and must come
 * first; retrieveChannels makes a one-off RETRIEVE_LIST request, while subscribe registers a
 * long-lived handler under a request id and passes a subscribing RETRIEVE_LIST request to the
 * client. Both paths resolve channel ids through channelMap, so an id maps to the same entity
 * until it is deleted or reset clears the map. Replies under the subscription id reach either the
 * subscribe callback as a full list or the listener as added, updated and deleted channels,
 * depending on which client callback fires.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.BinderEntity;
import app.network.SdkClient;
import app.text.StringUtils;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class ChannelListInteractorImpl implements ChannelListInteractor {
    private static final String TAG = "ACDChannelListInteractorImpl";
    private SdkClient requestClient;
    private ChannelListListener listener;
    private String groupId;
    /**
     * Cache from channel id to its entity, shared by the retrieve and subscribe paths so callers
     * keep getting the same instance for an id. Entries are added on retrieve or ADD and removed
     * only on DELETE or by reset.
     */
    private Map<String, BinderEntity> channelMap = new HashMap<>();
    /**
     * Key under which the subscription handler is registered with the client, and also the id of
     * the subscribing request. It is null or empty while nothing is subscribed.
     */
    private String subscribeRequestId; // for subscribing

    public ChannelListInteractorImpl() {
        requestClient = ServiceLocator.getSdkClient();
    }

    /**
     * Unregisters and clears the id, so a second call does nothing. It is safe to call before any
     * subscribe.
     */
    private void unsubscribeChannels() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            requestClient.unregisterListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Applies one batch of channel changes to channelMap and then reports them to the listener. A
     * null response or a non-success status changes nothing and calls no one.
     */
    private void handleSubscribeResponse(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> updatedChannels = null;
            List<BinderEntity> addedChannels = null;
            List<BinderEntity> deletedChannels = null;

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> channels = data.getList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    // Example: the batch [ADD a, UPDATE b where b is not cached, DELETE a] creates
                    // a, puts it in the added list, skips b, then removes a and puts it in the
                    // deleted list. The listener gets onChannelsAdded([a]) and then
                    // onChannelsDeleted([a]). Operations other than ADD, UPDATE and DELETE are
                    // ignored.
                    for (ResponseData it : channels) {
                        String id = it.getString("id");
                        String operation = it.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id that is already cached reuses that entity and still
                            // reports it as added.
                            BinderEntity channel = channelMap.get(id);
                            if (channel == null) {
                                channel = new BinderEntity();
                                channel.setObjectId(groupId);
                                channel.setId(id);
                                channelMap.put(id, channel);
                            }
                            if (addedChannels == null) {
                                addedChannels = new ArrayList<>();
                            }
                            addedChannels.add(channel);
                        } else if ("UPDATE".equals(operation)) {
                            // No fields are changed here. The listener only learns that the cached
                            // instance changed, and updates for unknown ids are dropped.
                            BinderEntity channel = channelMap.get(id);
                            if (channel != null) {
                                if (updatedChannels == null) {
                                    updatedChannels = new ArrayList<>();
                                }
                                updatedChannels.add(channel);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderEntity channel = channelMap.remove(id);
                            if (channel != null) {
                                if (deletedChannels == null) {
                                    deletedChannels = new ArrayList<>();
                                }
                                deletedChannels.add(channel);
                            }
                        }
                    }
                }
            }
            // Reports go out in a fixed order: added, then updated, then deleted. Empty groups are
            // skipped. With no listener, for example after reset, channelMap is still updated.
            if (listener != null) {
                if (addedChannels != null && !addedChannels.isEmpty()) {
                    listener.onChannelsAdded(addedChannels);
                }
                if (updatedChannels != null && !updatedChannels.isEmpty()) {
                    listener.onChannelsUpdated(updatedChannels);
                }
                if (deletedChannels != null && !deletedChannels.isEmpty()) {
                    listener.onChannelsDeleted(deletedChannels);
                }
            }
        }
    }

    /**
     * Turns a full channel list reply into entities for the callback. A null response returns
     * without calling the callback at all.
     */
    private void handleRetrieveResponse(final ApiResponse response, final ResultCallback<List<BinderEntity>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // A successful reply with no data or no channels still answers onSuccess, with an
            // empty list.
            List<BinderEntity> channelList = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> channels = data.getList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (ResponseData it : channels) {
                        String id = it.getString("id");
                        // Ids missing from this reply stay in channelMap. Only a DELETE or reset
                        // removes them.
                        BinderEntity channel = channelMap.get(id);
                        if (channel == null) {
                            channel = new BinderEntity();
                            channel.setObjectId(groupId);
                            channel.setId(id);
                            channelMap.put(id, channel);
                        }
                        channelList.add(channel);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(channelList);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * groupId is kept, so subscribe can be called again after reset without setGroup.
     */
    @Override
    public void reset() {
        // The subscription is dropped before the listener and cache are cleared, so later replies
        // for the old id no longer reach this object.
        unsubscribeChannels();
        listener = null;
        channelMap.clear();
    }

    @Override
    public void subscribe(final ResultCallback<List<BinderEntity>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }
        // Only one subscription is held at a time: the previous registration is removed before a
        // new id is made.
        unsubscribeChannels();

        Request req = new Request("RETRIEVE_LIST");
        // The same UUID serves as the listener key and the request id, so replies to this request
        // are routed to the handler registered below.
        subscribeRequestId = UUID.randomUUID().toString();
        requestClient.registerListener(subscribeRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                handleSubscribeResponse(response);
            }

            @Override
            public void onFailure(ApiResponse response, String error) {
                handleRetrieveResponse(response, callback);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(groupId);
        req.put("property", "routing_channels");
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        requestClient.cancelRequest(req);
    }

    @Override
    public void retrieveChannels(final ResultCallback<List<BinderEntity>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }

        Request req = new Request("RETRIEVE_LIST");
        // Each call gets a fresh id, and no listener is registered, so only the single reply
        // reaches the callback.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.put("property", "routing_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String error) {
                handleRetrieveResponse(response, callback);
            }
        });
    }

    @Override
    public void setGroup(String id, ChannelListListener listener) {
        // Changes neither channelMap nor the subscription. Entities already cached keep the object
        // id of the group they were created under until reset clears them.
        this.groupId = id;
        this.listener = listener;
    }
}
