/*
 * Turns server mention lists into cached Feed objects, using client, entity, feedMap, idMap and
 * listener inherited from AbsMentionsInteractor. fetchMentions requests one page, which
 * parseMentionsPage wraps with the next start. handleFailure parses a whole list, and
 * handleSuccess applies ADD, UPDATE and DELETE entries and notifies the listener.
 * removeMentionsBefore asks the server to drop older mentions. All three parsers share one
 * find-or-create step, so a Feed made by one is reused by the others.
 */
package app.interactor;

import app.model2.Feed;
import app.text.StringUtils;
import com.belrazo.util.Log;
import protocol.ApiResponse;
import protocol.ApiResponse.ResponseStatus;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Turns mention lists from the server into Feed objects. They are cached in feedMap under groupId +
 * activityId, and idMap keeps the latest activity id per group.
 */
public class UserMentionsInteractorImpl extends AbsMentionsInteractor {

    private static final String TAG = "UserMentionsInteractorImpl";


    /**
     * Parses one page into a map with a single entry keyed by the start for the next page. A null
     * response only logs and never calls back; an error status forwards the server's code and
     * message.
     */
    private void parseMentionsPage(ApiResponse response, ResultCallback<HashMap<Long, List<Feed>>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseStatus status = response.getStatus();
        HashMap<Long, List<Feed>> feedMap = null;
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList();
            ResponseData data = response.getData();
            // Stays -1 when the response has no data, the value fetchMentions treats as sending no
            // start.
            long nextPageStart = -1;
            if (data != null) {
                List<ResponseData> mentionsList = data.getList("mentionmes");
                if (mentionsList != null && !mentionsList.isEmpty()) {
                    for(ResponseData item : mentionsList){
                        String groupId = item.getString("id");
                        // The activity id is the client's "last_feed" value for the group, and the
                        // cache key is the two strings joined: group "g1" with last feed "a7"
                        // gives "g1a7".
                        String activityId = client.getConfigValue(groupId, "", "last_feed");
                        Feed feed = this.feedMap.get(groupId+activityId);
                        // A cached Feed is reused, so repeated pages return the same object. Only
                        // a newly created Feed updates idMap.
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(groupId);
                            feed.setId(activityId);
                            this.feedMap.put(groupId+activityId, feed);
                            idMap.put(groupId, activityId);
                        }
                        feeds.add(feed);
                    }
                }
                nextPageStart = data.getLong("next_page_start");
            }
            // Built only on success, so the caller sees exactly one key: nextPageStart mapped to
            // this page's feeds, possibly an empty list.
            feedMap = new HashMap<>();
            feedMap.put(nextPageStart, feeds);
            if (callback != null) {
                callback.onSuccess(feedMap);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }



    /**
     * With no entity it only logs and the callback is never called. A currentStart of -1 leaves
     * out start; any other value is sent. For example, calling with -1 and 20 asks for 20
     * mentions, and the returned map's key is the start for the following call.
     */
    @Override
    public void fetchMentions(ResultCallback<HashMap<Long, List<Feed>>> callback, long currentStart, long pageSize) {
        if (entity == null) {
            Log.w(TAG, "retrievePagedMentionFeeds(), no entity!");
        } else {
            Request req = new Request("GET_MENTIONMES_BY_PAGINATION");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(entity.getId());
            if (currentStart != -1) {
                req.put("start", currentStart);
            }
            req.put("count", pageSize);
            Log.i(TAG, "retrievePagedMentionFeeds(), req={}", req);
            client.sendRequest(req, (response, targetId) -> {
                Log.i(TAG, "retrievePagedMentionFeeds(), response={}", response);
                parseMentionsPage(response, callback);
            });
        }
    }

    /**
     * Same find-or-create pass as parseMentionsPage but with no paging. The callback gets a flat
     * list of feeds, empty when data or the mentionmes list is missing.
     */
    @Override
    protected void handleFailure(ApiResponse response, ResultCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseStatus status = response.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> mentionsList = data.getList("mentionmes");
                if (mentionsList != null && !mentionsList.isEmpty()) {
                    for(ResponseData item : mentionsList){
                        String groupId = item.getString("id");
                        String activityId = client.getConfigValue(groupId, "", "last_feed");
                        Feed feed = this.feedMap.get(groupId+activityId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(groupId);
                            feed.setId(activityId);
                            this.feedMap.put(groupId+activityId, feed);
                            idMap.put(groupId, activityId);
                        }
                        feeds.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies incremental mentionmes entries, where each item's operation string picks ADD, UPDATE
     * or DELETE and any other value is skipped. Result lists are created lazily. A null response
     * or non-success status changes nothing and notifies no one.
     */
    @Override
    protected void handleSuccess(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<Feed> added = null;
            List<Feed> updated = null;
            List<Feed> deleted = null;
            List<ResponseData> mentionsList = data != null ? data.getList("mentionmes") : null;
            if (data != null) {
                if (mentionsList != null && !mentionsList.isEmpty()) {
                    added = null;
                    deleted = null;
                    for(ResponseData item : mentionsList){
                        String groupId = item.getString("id");
                        String activityId = client.getConfigValue(groupId, "", "last_feed");
                        String operation = item.getString("operation");
                        // ADD and UPDATE both find or create the cached Feed the same way and
                        // differ only in which list receives it.
                        if ("ADD".equals(operation)) {
                            Feed feed = feedMap.get(groupId+activityId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(groupId);
                                feed.setId(activityId);
                                feedMap.put(groupId+activityId, feed);
                                idMap.put(groupId, activityId);
                            }
                            if (added == null) {
                                added = new ArrayList();
                            }
                            added.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            Feed feed = feedMap.get(groupId+activityId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(groupId);
                                feed.setId(activityId);
                                feedMap.put(groupId+activityId, feed);
                                idMap.put(groupId, activityId);
                            }
                            if (updated == null) {
                                updated = new ArrayList();
                            }
                            updated.add(feed);
                        } else if ("DELETE".equals(operation)) {
                            String lastFeedId = idMap.remove(groupId);
                            if (!StringUtils.isEmpty(lastFeedId)) {

                                Feed f = feedMap.remove(groupId+lastFeedId);
                                // When the cache holds nothing under that key, a new Feed is built
                                // from the group and the current last_feed value so the listener
                                // still learns which group was removed.
                                if (f == null) {
                                    f = new Feed();
                                    f.setObjectId(groupId);
                                    f.setId(activityId);
                                }
                                if (deleted == null) {
                                    deleted = new ArrayList();
                                }
                                deleted.add(f);
                            }
                        }
                    }
                }

            }
            // The cache changes above happen even without a listener. Callbacks run in the order
            // added, updated, removed, and a null or empty list is never passed.
            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onAdded(added);
                }

                if (updated != null && !updated.isEmpty()) {
                    listener.onUpdated(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    listener.onRemoved(deleted);
                }
            }
        }
    }

    /**
     * Sends selectedTime as before_time for the entity's id. The callback gets null on success and
     * the server's code and message otherwise; a null response only logs.
     */
    @Override
    public void removeMentionsBefore(long selectedTime, ResultCallback<Void> callback) {
        Request req = new Request("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getId());
        req.put("before_time", selectedTime);
        Log.i(TAG, "removeAllMentions(), req={}", req);
        client.sendRequest(req, (response, targetId) -> {
            if (response == null) {
                Log.w(TAG, "no response");
                return;
            }
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
