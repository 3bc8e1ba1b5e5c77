/*
 * Keeps one board's flow subscription and its activity list in step with the server through
 * SdkClient, and reports both to the listeners given in observeMembers. init subscribes to flow
 * events and turns FLOW_* event names into calls on the MeetActionListener. fetchMembers
 * subscribes to the board's activities, answers the first list through its callback, and feeds
 * later ADD, UPDATE and DELETE changes to the MemberListListener. Both activity handlers share
 * activitiesById, so one Feed object stands for an activity id across the first list and every
 * later update. observeMembers must run first, since init, fetchMembers and setAutoJoin read
 * board; clear drops both subscriptions.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Board;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class BinderFlowInteractor implements BoardMemberInteractor {
    private static final String TAG;

    /**
     * Taken from ServiceLocator once, when the object is built; every request and listener
     * registration in this class goes through this one client.
     */
    private final SdkClient apiClient = ServiceLocator.getSdkClient();
    private BoardMemberInteractor.MeetActionListener flowListener;
    private FeedEntry board;
    private Board settings;
    /**
     * Id the flow listener is registered under, also used as the SUBSCRIBE_BOARD_FLOW request id;
     * null or empty means no flow subscription is held.
     */
    private String flowSubscriptionId;
    /**
     * Same role for the activities listener and the RETRIEVE_LIST request id;
     * cancelActivitiesSubscription resets it to null.
     */
    private String activitiesSubscriptionId;
    private MemberListListener activitiesListener;
    // Activities cached by id so that updates and deletes resolve to the same instances.
    private Map<String, Feed> activitiesById = new HashMap();

    /**
     * Unregisters the activities listener and clears its id, so fetchMembers can call this first
     * without leaving an old listener behind; with no id set it does nothing.
     */
    private void cancelActivitiesSubscription() {
        if (!TextUtils.isEmpty(this.activitiesSubscriptionId)) {
            this.apiClient.unregisterListener(this.activitiesSubscriptionId);
            this.activitiesSubscriptionId = null;
        }

    }

    /**
     * Applies one pushed batch of changes, matching each item by id against activitiesById. ADD
     * reuses a cached Feed or creates and caches one. UPDATE reports only ids already cached.
     * DELETE drops the id from the cache and reports it if it was there. Other or null operations
     * are ignored. A null response is logged, and a non-success status is dropped without telling
     * anyone.
     */
    private void handleActivitiesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<Feed> added = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> removed = new ArrayList<>();
                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> activities = data.getList("activities");
                    if (activities != null) {
                        for (Object item : activities) {
                            ResponseData activity = (ResponseData) item;
                            String id = activity.getString("id");
                            String operation = activity.getString("operation");
                            if ("ADD".equals(operation)) {
                                Feed feed = this.activitiesById.get(id);
                                if (feed == null) {
                                    feed = new Feed();
                                    feed.setId(id);
                                    // New Feeds take the board's object id, so board must already
                                    // be set by observeMembers.
                                    feed.setObjectId(board.getObjectId());
                                    activitiesById.put(id, feed);
                                }

                                added.add(feed);
                            } else if ("UPDATE".equals(operation)) {
                                Feed feed = this.activitiesById.get(id);
                                if (feed != null) {
                                    updated.add(feed);
                                }
                            } else if ("DELETE".equals(operation)) {
                                Feed feed = this.activitiesById.remove(id);
                                if (feed != null) {
                                    removed.add(feed);
                                }
                            }
                        }
                    }
                }

                // The lists are reported in a fixed order (added, then updated, then removed)
                // whatever their order in the batch, and an empty list is not reported. Example:
                // ADD a, UPDATE b (not cached), DELETE a gives onMembersAdded([a]) and then
                // onMembersRemoved([a]); onMembersUpdated is not called.
                if (this.activitiesListener != null) {
                    if (!added.isEmpty()) {
                        this.activitiesListener.onMembersAdded(added);
                    }

                    if (!updated.isEmpty()) {
                        this.activitiesListener.onMembersUpdated(updated);
                    }

                    if (!removed.isEmpty()) {
                        this.activitiesListener.onMembersRemoved(removed);
                    }
                }
            }

        }
    }

    /**
     * Answers the first activity list. Each item becomes the Feed cached in activitiesById,
     * created and cached when missing, so a later update for that id reaches the object the caller
     * already holds; cached ids absent from the answer stay cached. A success with no data or no
     * activities list gives an empty list. A non-success status goes to onError2, and a null
     * response is only logged, so callback is never called.
     */
    private void handleActivitiesResponse(ApiResponse response, ResultCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<Feed> result = new ArrayList<>();
                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> activities = data.getList("activities");
                    if (activities != null) {
                        for (Object item : activities) {
                            ResponseData activity = (ResponseData) item;
                            String id = activity.getString("id");
                            Feed feed = this.activitiesById.get(id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setId(id);
                                feed.setObjectId(board.getObjectId());
                                this.activitiesById.put(id, feed);
                            }

                            result.add(feed);
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(result);
                }
            } else if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_FLOW with a fresh request id and no reply callback, then unregisters
     * the listener and clears the id. It does nothing unless init has set flowSubscriptionId.
     */
    private void unsubscribeBoardFlow() {
        if (!TextUtils.isEmpty(this.flowSubscriptionId)) {
            Request request = new Request("UNSUBSCRIBE_BOARD_FLOW");
            request.setObjectId(this.board.getObjectId());
            request.setRequestId(UUID.randomUUID().toString());
            this.apiClient.sendRequest(request, null);
            this.apiClient.unregisterListener(this.flowSubscriptionId);
            this.flowSubscriptionId = null;
        }

    }

    /**
     * Walks every event in the list and calls the flow listener once per matching event, so two
     * FLOW_UPDATED events give two onFlowUpdated calls. FLOW_SET_BOOKMARK_UPDATE is reported as
     * onFlowUpdated too. Other names and non-success responses are ignored.
     */
    private void handleFlowEvent(ApiResponse response) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null && data.has("event")) {
                List<ResponseData> events = data.getList("event");
                if (events != null) {
                    for (Object item : events) {
                        ResponseData event = (ResponseData) item;
                        String name = event.getString("name");
                        if ("FLOW_UPDATED".equals(name)) {
                            if (this.flowListener != null) {
                                this.flowListener.onFlowUpdated();
                            }
                        } else if ("FLOW_DELETED".equals(name)) {
                            if (this.flowListener != null) {
                                this.flowListener.onFlowDeleted();
                            }
                        } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                            if (this.flowListener != null) {
                                this.flowListener.onFlowUpdated();
                            }
                        } else if ("FLOW_TODO_UPDATED".equals(name) && this.flowListener != null) {
                            this.flowListener.onTodoUpdated();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void clear() {
        // Drops the flow subscription and then the activities one; a second call does nothing,
        // since both steps check their id first.
        this.unsubscribeBoardFlow();
        this.cancelActivitiesSubscription();
    }

    @Override
    public void init(ResultCallback<Void> callback) {
        // Clears any earlier flow subscription first, so repeated init calls leave one listener
        // registered rather than one per call.
        this.unsubscribeBoardFlow();
        this.flowSubscriptionId = UUID.randomUUID().toString();
        // The listener is registered before the request is built and handed on, so it already
        // exists when the request goes out.
        this.apiClient.registerListener(this.flowSubscriptionId, new SdkClient.FailureCallback() {
            // onError carries pushed flow events to handleFlowEvent; onFailure carries the
            // subscription's own reply to callback, with success or failure decided by its status.
            @Override
            public void onError(ApiResponse response, String requestId) {
                BinderFlowInteractor.this.handleFlowEvent(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
        Request request = new Request("SUBSCRIBE_BOARD_FLOW");
        // The request id is the id the listener was registered under.
        request.setRequestId(this.flowSubscriptionId);
        request.setSubscribe(true);
        request.setItemId(this.board.getId());
        request.setObjectId(this.board.getObjectId());
        Log.i(TAG, "subscribe(), request={}", request);
        this.apiClient.cancelRequest(request);
    }

    @Override
    public void fetchMembers(ResultCallback<List<Feed>> callback) {
        Log.i(TAG, "subscribeActivities");
        // Cancels any earlier activities subscription first, so only the newest listener and
        // callback receive activities.
        this.cancelActivitiesSubscription();
        Request request = new Request("RETRIEVE_LIST");
        this.activitiesSubscriptionId = UUID.randomUUID().toString();
        this.apiClient.registerListener(this.activitiesSubscriptionId, new SdkClient.FailureCallback() {
            // onFailure hands the first list to callback; onError hands later change batches to
            // the MemberListListener.
            @Override
            public void onFailure(ApiResponse response, String requestId) {
                BinderFlowInteractor.this.handleActivitiesResponse(response, callback);
            }

            @Override
            public void onError(ApiResponse response, String requestId) {
                BinderFlowInteractor.this.handleActivitiesUpdate(response);
            }
        });
        request.setRequestId(this.activitiesSubscriptionId);
        request.setItemId(this.board.getId());
        request.setObjectId(this.board.getObjectId());
        request.setSubscribe(true);
        // Asks for the property that both handlers then read under the "activities" key.
        request.put("property", "activities");
        Log.i(TAG, "subscribeActivities(), req={}", request);
        this.apiClient.cancelRequest(request);
    }

    @Override
    public void observeMembers(FeedEntry board, MeetActionListener flowListener, MemberListListener activitiesListener) {
        // Stores the board and both listeners and sends nothing. Because the handlers read the
        // listener fields when replies arrive, calling it again redirects the subscriptions
        // already held to the new listeners.
        this.board = board;
        this.settings = new Board();
        this.settings.setObjectId(this.board.getStatus());
        this.flowListener = flowListener;
        this.activitiesListener = activitiesListener;
    }

    @Override
    public void setAutoJoin(boolean bookmarked, ResultCallback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", bookmarked);
        // FLOW_BOOKMARK carries the flag as is_bookmarked. A single onError callback receives
        // every reply and tells success from failure by its status.
        Request request = new Request("FLOW_BOOKMARK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(this.board.getId());
        request.setObjectId(this.board.getObjectId());
        request.put("is_bookmarked", bookmarked);
        Log.i(TAG, "setBookmarked: req={}", request);
        this.apiClient.submitRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    static {
        TAG = "BinderFlowInteractorImpl";
    }
}
