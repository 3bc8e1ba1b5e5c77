/*
 * Keeps an id-keyed cache of Feed objects for one attached board and turns actions on that board
 * into protocol requests sent through the shared SdkClient. attach or attachBoard must run first,
 * because every request builder other than createWebappToken, setFavorite and setFeedStatus reads
 * the attached board's id. Two long-lived subscriptions, one for the board's feeds and one for
 * pending invites, each register a listener under a fresh request id. Their initial list goes to a
 * ResultCallback, and later deltas update the matching cache and reach the SessionListener as
 * updated, added and removed lists. Message-sending calls hand their arguments to the
 * MessageInterceptor instead when one is set and no Conversation is given. release drops the
 * listener and interceptor and unregisters all three tracked request ids.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.conversation.Conversation;
import app.chat.MessageInterceptor;
import app.model2.Board;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.network.SdkClient;
import app.chat.ChatSettings;
import app.workflow.DataListener;
import app.workflow.ServiceLocator;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONObject;

/**
 * One instance serves one board at a time. A second attach replaces the board and listener but
 * leaves both caches as they are, so feeds of the earlier board can still be found by id.
 */
public class BinderFeedsInteractor implements SessionInteractor {

    private static final String TAG = "BinderFeedsInteractor";

    /**
     * Taken from the ServiceLocator when the interactor is constructed and kept for its lifetime.
     * Every request and listener registration goes through this one client.
     */
    private final SdkClient client = ServiceLocator.getSdkClient();

    private Board board;
    /**
     * Request id of the open feeds subscription. Null or empty means none is open, and
     * cancelFeedsRequest returns it to that state after unregistering.
     */
    private String feedsRequestId;
    private String retrieveRequestId;
    /**
     * Request id of the open pending-invites subscription, managed the same way as feedsRequestId
     * but through cancelDelegateRequest.
     */
    private String delegateRequestId;

    /**
     * Receives feed deltas and the session-ending signal. Every call site checks it for null, so
     * while it is null the deltas still change the caches but nothing is reported.
     */
    private SessionListener listener;
    private SessionMarker stateListener;
    /**
     * When set, the text, voice, instant-comment and URL-preview paths that receive no
     * Conversation pass all their arguments to it instead of sending a request.
     */
    private MessageInterceptor interceptor;
    private DataListener<ChatSettings> attachmentProcessor;

    /**
     * Cache of the board's feeds by id, shared by the feeds subscription, pagination results and
     * locally made voice feeds. Because each path looks the id up here first, all of them hand out
     * the same Feed object for a given id.
     */
    private Map<String, Feed> feeds = new HashMap<String, Feed>();
    /**
     * Separate cache for pending-invite feeds, fed only by the delegate handlers. findFeed
     * consults it only after the main cache misses.
     */
    private Map<String, Feed> delegateFeeds = new HashMap<String, Feed>();

    // Cancel feeds request
    private void cancelFeedsRequest() {
        // TextUtils.isEmpty treats null and the empty string alike, so calling this twice, or
        // before any subscription exists, does nothing.
        if (!TextUtils.isEmpty(feedsRequestId)) {
            client.unregisterListener(feedsRequestId);
            feedsRequestId = null;
        }
    }

    // Handle incremental updates of the subscribed feeds.
    private void handleFeedsUpdated(ApiResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);

        //1. parsing feeds from response
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            // A failed push is dropped with no effect: the caches and the listener are untouched.
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        // A BOARD_TOO_MANY_FEEDS event anywhere in the event list ends the session and returns at
        // once. The feed deltas in the same response are skipped, so none of them reach the cache.
        List<ResponseData> events = data.getList("event");
        if (events != null) {
            for (ResponseData event : events) {
                String eventName = event.getString("name");
                if (TextUtils.equals(eventName, "BOARD_TOO_MANY_FEEDS")) {
                    if (listener != null) {
                        listener.onSessionEnded();
                    }
                    return;
                }
            }
        }

        List<Feed> feedsAdded = null;
        List<Feed> feedsUpdated = null;
        List<Feed> feedsRemoved = null;
        // Each entry carries an id and an operation of ADD, UPDATE or DELETE, and entries with any
        // other operation are ignored. Example: entries a/ADD, with a not cached, and b/DELETE,
        // with b cached, put a into feeds and take b out. The handler then calls onFeedsAdded([a])
        // and onFeedsRemoved([b]).
        List<ResponseData> feedList = data.getList("feeds");
        if (feedList != null) {
            // Retrieve each feed.
            for (ResponseData obj : feedList) {
                String id = obj.getString("id");
                // Only the UPDATE branch reads this event object.
                ResponseData event = obj.getObject("event");
                String operation = obj.getString("operation");
                if ("ADD".equals(operation)) {
                    // Retrieve from cache.
                    Feed feed = feeds.get(id);
                    // An ADD for an id already cached reuses that object, such as one put in by
                    // createVoiceMessageFeed, so views holding it see the change; only the
                    // offline flags on the feed and its comment are cleared.
                    if (feed == null) {
                        feed = Feed.create(id, board.getId());
                        feeds.put(id, feed);
                    } else {
                        Note comment = feed.getBoardComment();
                        if (comment != null) {
                            comment.setOffline(false);
                        }
                        feed.setOffline(false);
                    }

                    // Add into added list.
                    if (feedsAdded == null) {
                        // The list is made before the isRemoved check. A response whose added
                        // feeds all have type 810 therefore leaves it empty, and the isEmpty check
                        // below then skips onFeedsAdded.
                        feedsAdded = new ArrayList<Feed>();
                    }

                    // A type-810 feed stays in the cache but is not reported as added.
                    if (isRemoved(feed)) {
                        continue;
                    }
                    feedsAdded.add(feed);
                } else if ("UPDATE".equals(operation)) {
                    // Retrieve from cache first.
                    Feed feed = feeds.get(id);
                    if (feed == null) {
                        // An UPDATE for an unknown id reports a new Feed but does not store it.
                        // findFeed and later deltas will not see this object.
                        feed = Feed.create(id, board.getId());
                    }
                    if (feedsUpdated == null) {
                        feedsUpdated = new ArrayList<Feed>();
                    }
                    feedsUpdated.add(feed);

                    if (event != null) {
                        String eventName = event.getString("name");
                        if ("FILE_UPLOAD".equals(eventName)) {
                            // Only FILE_UPLOAD events change the feed here, and the upload status
                            // picks the mode. Any status other than UPLOADING, DONE or ERROR
                            // leaves both mode and progress as they were.
                            String status = event.getString("upload_status");

                            if ("UPLOADING".equals(status)) {
                                // Progress arrives as a double and is narrowed to float. It is set
                                // only while uploading, so DONE and ERROR keep the last reported
                                // value.
                                float progress = (float) event.getDouble("progress");
                                feed.setMode(10);
                                feed.setProgress(progress);
                            } else if ("DONE".equals(status)) {
                                feed.setMode(30);
                            } else if ("ERROR".equals(status)) {
                                feed.setMode(40);
                            }
                        }
                    }
                } else if ("DELETE".equals(operation)) {
                    // Remove from cache.
                    Feed feed = feeds.remove(id);
                    // A DELETE for an id not in the cache is ignored, so nothing is reported for
                    // feeds this client never stored.
                    if (feed != null) {
                        if (feedsRemoved == null) {
                            feedsRemoved = new ArrayList<Feed>();
                        }
                        feedsRemoved.add(feed);
                    }
                }
            }
        }

        //2. call the back and let's view know the updates.
        if (listener != null) {
            // The listener order is fixed: updated, then added, then removed, each only when its
            // list is non-empty. Within a list, feeds keep the order of the response.
            if (feedsUpdated != null && !feedsUpdated.isEmpty()) {
                listener.onFeedsUpdated(feedsUpdated);
            }
            if (feedsAdded != null && !feedsAdded.isEmpty()) {
                listener.onFeedsAdded(feedsAdded);
            }
            if (feedsRemoved != null && !feedsRemoved.isEmpty()) {
                listener.onFeedsRemoved(feedsRemoved);
            }
        }

    }

    // Retrieve all the feeds.
    private void handleFeedsLoaded(ApiResponse response, ResultCallback<Collection<Feed>> callback) {
        // The initial load comes as a plain array of ids under "data". Each id is resolved through
        // the cache, so known feeds keep their state, and new ids get a bare Feed holding only the
        // id and board id.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

            List<Feed> loadedFeeds = new ArrayList<Feed>();
            // A null array still ends in onSuccess, with an empty list.
            String[] ids = response.getStringArray("data");
            if (ids != null) {
                for (String id : ids) {
                    Feed feed = feeds.get(id);
                    if (feed == null) {
                        feed = new Feed();
                        feed.setId(id);
                        feed.setObjectId(board.getId());
                        feeds.put(id, feed);
                    }
                    // Type-810 feeds are cached but left out of the list given to the callback.
                    if (isRemoved(feed)) {
                        continue;
                    }
                    loadedFeeds.add(feed);
                }
            }

            if (callback != null) {
                callback.onSuccess(loadedFeeds);
            }
        } else {
            if (callback != null) {
                // On failure the cache is untouched, and the callback gets the response's error
                // code and message.
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * True only for type 810. The ADD branch of the feed deltas, the initial load and pagination
     * use it to leave such feeds out of what they report, while keeping them cached.
     */
    private static boolean isRemoved(Feed feed) {
        if (feed.getType() == 810) {
            return true;
        }
        return false;
    }

    /**********************************Begin to handle delegate request**************************************************/
    private void cancelDelegateRequest() {
        if (!TextUtils.isEmpty(delegateRequestId)) {
            client.unregisterListener(delegateRequestId);
            delegateRequestId = null;
        }
    }

    /**
     * Follows handleFeedsUpdated, but for the delegate_feeds property and the delegateFeeds cache.
     * It applies no type filter and watches no session-ending event. Results go to the same
     * SessionListener methods, so the callback alone does not tell the listener which subscription
     * a feed came from.
     */
    private void handleDelegateUpdated(ApiResponse response) {
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }
        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        List<Feed> addedFolders = null;
        List<Feed> updatedFolders = null;
        List<Feed> removedFolders = null;
        List<ResponseData> feedList = data.getList("delegate_feeds");
        if (feedList != null) {
            // Retrieve each feed.
            for (ResponseData obj : feedList) {
                String id = obj.getString("id");
                String operation = obj.getString("operation");
                if ("ADD".equals(operation)) {
                    // Retrieve from cache.
                    Feed feed = delegateFeeds.get(id);
                    if (feed == null) {
                        feed = Feed.create(id, board.getId());
                        delegateFeeds.put(id, feed);
                    }

                    // Add into added list.
                    if (addedFolders == null) {
                        addedFolders = new ArrayList<Feed>();
                    }
                    addedFolders.add(feed);
                } else if ("UPDATE".equals(operation)) {
                    // Retrieve from cache.
                    Feed folder = delegateFeeds.get(id);
                    // An UPDATE is reported only for a cached id, whereas the feeds handler builds
                    // a new uncached Feed. The cached object itself is not changed by this
                    // handler.
                    if (folder != null) {
                        if (updatedFolders == null) {
                            updatedFolders = new ArrayList<Feed>();
                        }
                        updatedFolders.add(folder);
                    }
                } else if ("DELETE".equals(operation)) {
                    // Remove from cache.
                    Feed feed = delegateFeeds.remove(id);
                    if (feed != null) {
                        if (removedFolders == null) {
                            removedFolders = new ArrayList<Feed>();
                        }
                        removedFolders.add(feed);
                    }
                }
            }
        }

        //2. call the back and let's view know the updates.
        if (listener != null) {
            if (updatedFolders != null && !updatedFolders.isEmpty()) {
                listener.onFeedsUpdated(updatedFolders);
            }
            if (addedFolders != null && !addedFolders.isEmpty()) {
                listener.onFeedsAdded(addedFolders);
            }
            if (removedFolders != null && !removedFolders.isEmpty()) {
                listener.onFeedsRemoved(removedFolders);
            }
        }
    }

    /**
     * The initial pending-invite list arrives as objects under data.delegate_feeds, not as an id
     * array. A success with no data is reported as an error carrying the response's code and
     * message. A success whose list is missing yields an empty list.
     */
    private void handleDelegateLoaded(ApiResponse response, ResultCallback<Collection<Feed>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

            List<Feed> loadedFolders = new ArrayList<Feed>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> feedList = data.getList("delegate_feeds");
                if (feedList != null) {
                    for (ResponseData obj : feedList) {
                        String id = obj.getString("id");
                        // Retrieve from cache first.
                        Feed feed = delegateFeeds.get(id);
                        if (feed == null) {
                            feed = Feed.create(id, board.getId());
                            delegateFeeds.put(id, feed);
                        }

                        loadedFolders.add(feed);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(loadedFolders);
                }
            } else {
                if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /*********************************Finish delegate request handling.*****************************************/

    // Cancel retrieve request
    private void cancelRetrieveRequest() {
        if (!TextUtils.isEmpty(retrieveRequestId)) {
            client.unregisterListener(retrieveRequestId);
            retrieveRequestId = null;
        }
    }

    /**
     * Pagination entries are JSON strings, each parsed on its own. An entry that fails to parse or
     * has no id makes org.json throw; it is logged and skipped without stopping the rest. Example:
     * entries {"id":"f1"} and bad give a one-element list holding the cached or new Feed f1.
     */
    private List<Feed> parseFeeds(ApiResponse response, String boardId) {
        // Without data or a feeds list the result is an empty list, never null.
        List<Feed> result = new ArrayList<>(0);
        ResponseData data = response.getData();
        if (data != null) {
            List<String> retrieveFeeds = data.getStringList("feeds");
            if (retrieveFeeds != null) {
                // Sized to the entry count; skipped entries and type-810 feeds make the final list
                // shorter.
                result = new ArrayList<Feed>(retrieveFeeds.size());
                // Retrieve each feed.
                for (String feedStr : retrieveFeeds) {
                    try {
                        JSONObject json = new JSONObject(feedStr);

                        String id = json.getString("id");

                        // Retrieve from cache first.
                        Feed feed = feeds.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setId(id);
                            feed.setObjectId(board.getId());
                            feeds.put(id, feed);
                        }

                        if (isRemoved(feed)) {
                            continue;
                        }
                        result.add(feed);
                    } catch (Exception e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Feed createVoiceMessageFeed(String filePath) {
        // One timestamp serves as both the created and updated time of the feed and its comment,
        // so both carry the same time until the server data replaces them.
        long now = System.currentTimeMillis();
        ContentInteractor fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.setBoard(board);
        ContentInteractor.Params params = new ContentInteractor.Params();
        // The helper fills params with generated ids: name becomes the feed id and value becomes
        // the comment id. The importer is used only for this and is then dropped.
        fileImportInteractor.generateUploadFileFeed2(params);
        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, params.name, params.value);

        Feed feed = new Feed(true);
        feed.setId(params.name);
        feed.setObjectId(board.getId());
        feed.setOfflineType(102);
        feed.setActor(board.getSelfMember());
        feed.setCreatedTime(now);
        feed.setUpdatedTime(now);

        Note comment = new Note(true);
        comment.setHasMedia(true);
        comment.setId(params.value);
        comment.setObjectId(board.getId());
        comment.setCreatedTime(now);
        comment.setUpdatedTime(now);
        // The local file path is kept on the comment through setPin. sendVoiceMessage takes the
        // path as its own argument, not from here.
        comment.setPin(filePath);
        feed.setBoardComment(comment);

        // The feed is cached under its generated id. A server ADD with the same id then reuses
        // this object and clears its offline flags. sendVoiceMessage sends this id as upload_id.
        feeds.put(feed.getId(), feed);
        return feed;
    }

    /**
     * Only the title is checked. An empty note, a null or empty mention list, and an editor type
     * of -1 are left out of the request. Example: createTodoFromTitle passes -1 for both types, so
     * neither editor field is sent.
     */
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, ResultCallback<Todo> callback) {
        if (TextUtils.isEmpty(title)) {
            // Thrown on the caller's thread before anything is sent.
            throw new IllegalArgumentException("<title> must not be empty");
        }
        Request request = new Request("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        request.put("name", title);
        if (!TextUtils.isEmpty(note)) {
            request.put("note", note);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentionedUserIds);
        }
        if (editableEditorType != -1) {
            request.put("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            request.put("completable_editor_type", completableEditorType);
        }
        Log.d(TAG, "createTodo(), req={}", request);

        // The single onError override handles both outcomes by checking the response status.
        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    Todo todo = null;
                    if (data != null) {
                        String todoId = data.getString("todo_id");
                        todo = new Todo();
                        todo.setId(todoId);
                        todo.setObjectId(board.getId());
                    }
                    if (callback != null) {
                        callback.onSuccess(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }


    /**
     * Must run before any method that reads board. It only stores the references; it does not
     * start a subscription or clear the caches.
     */
    public void attach(Board board, SessionListener listener, SessionMarker stateListener) {
        this.board = board;
        this.listener = listener;
        this.stateListener = stateListener;
    }


    @Override
    public void release() {
        // The caches and the board reference are kept, so findFeed still answers after release.
        listener = null;
        interceptor = null;

        // The pending-invites subscription id is passed to unregisterListener here as well.
        cancelFeedsRequest();
        cancelRetrieveRequest();
        cancelDelegateRequest();
    }

    @Override
    public void setInterceptor(MessageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void setAttachmentProcessor(DataListener<ChatSettings> processor) {
    }

    /** A feed of this session by id, pending invites included; null when none is known. */
    @Override
    public Feed findFeed(String id) {
        // When an id is in both caches, the entry from feeds wins.
        Feed feed = feeds.get(id);
        return feed != null ? feed : delegateFeeds.get(id);
    }

    @Override
    public void deleteComment(Note comment, ResultCallback<Void> callback) {
        // Only the comment id is sent, with the board as object id. No local cache is changed
        // here, so any removal reaches the caches only through later deltas.
        Request request = new Request("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        request.put("comment_id", comment.getId());
        Log.d(TAG, "deleteComment(), req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void sendComment(String text,  String rtfText,  List<String> mentionedUserIds,  String urlPreview,  ResultCallback<Feed> callback) {
        // Posts a plain comment with no original entity, no Conversation and no ChatSettings. If
        // an interceptor is set, it therefore takes over.
        sendTextMessage(text, rtfText, mentionedUserIds, urlPreview, null,null, null, callback);
    }

    @Override
    public void updateTextMessage(Feed feed, String text, String rtfText, List<String> mentionedUserIds, boolean withUrlPreview, String urlPreview, Conversation session, ChatSettings settings, ResultCallback<Void> callback) {
        // Either text or rich text is enough. Both empty throws before any interception.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rtfText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        Note comment = feed.getBoardComment();

        // With an interceptor and no Conversation, a TextMessage conversation is offered to the
        // interceptor. It is marked offline and carries the comment's custom info, and comes with
        // a PresenceConfig holding every argument. Nothing is sent from here. A failure while
        // building or intercepting is only logged, and the callback is then never called.
        if (interceptor != null && session == null) {
            Conversation message = new Conversation();
            message.setMessageType(Conversation.MessageType.TextMessage);
            if (comment != null) {
                message.setCustomInfo(comment.getCustomInfo());
            }
            message.setOffline(true);
            try {
                Conversation built = message.build();
                interceptor.intercept(board, message,
                        new PresenceConfig(this, built, feed, text, rtfText, mentionedUserIds,
                                withUrlPreview, urlPreview, settings, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        if (attachmentProcessor != null && settings == null) {
            settings = new ChatSettings(text);
            attachmentProcessor.onData(settings,
                    new ActionRequest(this, feed, text, rtfText, mentionedUserIds,
                            withUrlPreview, urlPreview, session, settings, callback));
            return;
        }

        Request request = new Request("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        // The user-active flag is set only when the client reports activity for this board;
        // otherwise the request keeps its default.
        if (client.isUserActive(board.getId())) {
            request.setUserActive(true);
        }
        // Without a board comment no comment_id is sent.
        if (comment != null) {
            request.put("comment_id", comment.getId());
        }
        if (!TextUtils.isEmpty(text)) {
            // Text is trimmed before sending, so "  hi " goes out as "hi". Whitespace-only input
            // passes the empty check above and is sent as an empty string.
            request.put("text", text.trim());
        }
        if (!TextUtils.isEmpty(rtfText)) {
            request.put("rich_text", rtfText.trim());
        }
        // When withUrlPreview is false, the preview string is not sent at all; only the false flag
        // goes out.
        if (withUrlPreview) {
            request.put("is_update_url_preview", Boolean.TRUE);
            request.put("url_preview", urlPreview);
        } else {
            request.put("is_update_url_preview", Boolean.FALSE);
        }
        request.put("is_modified", Boolean.TRUE);
        // Custom info comes from the Conversation, not from the comment. It is sent only when the
        // session reports custom info and that value is non-empty.
        if (session != null && session.hasCustomInfo()
                && !TextUtils.isEmpty(session.getCustomInfo())) {
            request.put("custom_info", session.getCustomInfo());
        }
        Log.d(TAG, "updateTextMessage(), req={}", request);
        client.submitRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void subscribeAllFeeds(final ResultCallback<Collection<Feed>> callback) {
        // Any earlier feeds subscription id is passed to unregisterListener and cleared before a new id
        // is made, so only one feeds request id is tracked at a time.
        cancelFeedsRequest();
        feedsRequestId = UUID.randomUUID().toString();
        // The listener is registered under the id before the request carrying that id is handed to
        // the client. onError applies incremental changes; onFailure delivers the initial load to
        // the callback.
        client.registerListener(feedsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleFeedsUpdated(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleFeedsLoaded(response, callback);
            }
        });
        Request request = new Request("RETRIEVE_BOARD_FEEDS_V1");
        request.setRequestId(feedsRequestId);
        // Subscribe keeps the request open so later changes arrive through onError.
        request.setSubscribe(true);
        request.setObjectId(board.getId());
        Log.d(TAG, "subscribeAllFeeds(), request={}", request);
        client.cancelRequest(request);
    }

    /**
     * Builds a CREATE_COMMENT for the attached board, optionally quoting one original entity. The
     * reply's feed_id comes back as a bare Feed that is not added to the cache here.
     */
    @Override
    public void sendTextMessage(String text, String rtfText, List<String> mentioneduserIds, String urlPreview, Entity original, Conversation session, ChatSettings settings, ResultCallback<Feed> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rtfText)) {
            throw new IllegalArgumentException(
                    "<text> and <richText> must not be empty!");
        }

        // Same interception rule as updateTextMessage: with an interceptor and no session, the
        // holder carries all arguments and nothing is sent here.
        if (interceptor != null && session == null) {
            Conversation message = new Conversation();
            message.setMessageType(Conversation.MessageType.TextMessage);
            try {
                // If build or intercept throws, the error is only logged and the callback is never
                // called.
                Conversation built = message.build();
                interceptor.intercept(board, message,
                        new ListRequestHolder(this, built, text, rtfText, mentioneduserIds,
                                urlPreview, original, settings, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        if (attachmentProcessor != null && settings == null) {
            settings = new ChatSettings(text);
            attachmentProcessor.onData(settings,
                    new FeedRequestHolder(this, text, rtfText, mentioneduserIds, urlPreview,
                            original, session, settings, callback));
            return;
        }

        Request request = new Request("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        if (client.isUserActive(board.getId())) {
            request.setUserActive(true);
        }
        if (!TextUtils.isEmpty(text)) {
            request.put("text", text.trim());
        }
        if (!TextUtils.isEmpty(rtfText)) {
            request.put("rich_text", rtfText.trim());
        }
        if (mentioneduserIds != null && !mentioneduserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentioneduserIds);
        }
        if (!TextUtils.isEmpty(urlPreview)) {
            request.put("url_preview", urlPreview);
        }
        // At most one original_* key is set, picked by runtime type in this order; a null or any
        // other entity adds none. A UserBinder contributes its board id rather than getId.
        if (original instanceof Note) {
            request.put("original_comment", original.getId());
        } else if (original instanceof SignDocument) {
            request.put("original_signature", original.getId());
        } else if (original instanceof FileItem) {
            request.put("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.put("original_session",
                    ((UserBinder) original).getBoardId());
        } else if (original instanceof Transaction) {
            request.put("original_transaction", original.getId());
        }
        if (session != null && session.hasCustomInfo()
                && !TextUtils.isEmpty(session.getCustomInfo())) {
            request.put("custom_info", session.getCustomInfo());
        }
        Log.d(TAG, "sendTextMessage(), req={}", request);
        client.submitRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d(TAG, "sendTextMessage(), response={}", response);
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    // A success without data still calls onSuccess, with null.
                    Feed feed = null;
                    if (data != null) {
                        String feedId = data.getString("feed_id");
                        feed = new Feed();
                        feed.setId(feedId);
                        feed.setObjectId(board.getId());
                    }
                    if (callback != null) {
                        callback.onSuccess(feed);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }


    @Override
    public void copyFeedResource(Feed feed, UserBinder toBoard, FolderItem toFolder, String newFileName, ResultCallback<Void> callback) {
        // A null feed or target binder is logged, and the method returns without calling the
        // callback.
        if (feed == null || toBoard == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        Request request = new Request("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        request.put("feed_id", feed.getId());
        request.put("to_board_id", toBoard.getBoardId());
        // Folder and new name are both optional. With neither, only the feed id and target board
        // id are sent.
        if (toFolder != null) {
            request.put("to_folder_id", toFolder.getId());
        }
        if (!TextUtils.isEmpty(newFileName)) {
            request.put("new_file_name", newFileName);
        }

        Log.d(TAG, "copyFeedResource(), req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void attachBoard(Board board, SessionListener listener) {
        // Same as attach, with a null state listener.
        attach(board, listener, null);
    }

    @Override
    public void deleteFeedResource(Feed feed, ResultCallback<Void> callback) {
        // Only feeds carrying a file do anything; for other feeds the callback is never called.
        // The delete goes through a fresh folder interactor, given this board by subscribeEvents
        // with null for its other two arguments.
        FileItem file = feed.getFile();
        if (file != null) {
            BoardInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
            binderFileFolderInteractor.subscribeEvents(board, null, null);
            binderFileFolderInteractor.deleteBinder(file, callback);
        }
    }

    /**
     *  Create a to-do.
     *
     *  @param title    The to-do's title. <b>[REQUIRED]</b>
     *  @param richText The to-do's description. <b>[OPTIONAL]</b>
     */

    @Override
    public void createTodoFromTitle(String title, String richText, List<String> mentionedUserIds, ResultCallback<Todo> callback) {
        // Passes -1 for both editor types, which createTodo reads as leaving them out of the
        // request.
        createTodo(title, richText, mentionedUserIds, -1, -1, callback);
    }


    @Override
    public void sendVoiceMessage(Feed feed, String filePath, long duration, String richText, Entity original, Conversation session, ResultCallback<Void> callback) {
        // Only the path is checked. feed must also be non-null when no interceptor takes over,
        // since its id becomes upload_id below.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        // The interceptor gets a VoiceMessage conversation and a ChannelFeedRequest with every
        // argument except session, which this condition makes null.
        if (interceptor != null && session == null) {
            Conversation message = new Conversation();
            message.setMessageType(Conversation.MessageType.VoiceMessage);
            try {
                Conversation built = message.build();
                interceptor.intercept(board, message,
                        new ChannelFeedRequest(this, built, feed, filePath, duration,
                                richText, original, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        Request request = new Request("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        if (!TextUtils.isEmpty(richText)) {
            request.put("text", richText);
        }
        // Path and duration go out as given; duration is not checked, so zero or negative values
        // are sent unchanged.
        request.put("path", filePath);
        request.put("duration", duration);
        // The upload id is the feed's own id, matching the id given to the local feed made by
        // createVoiceMessageFeed.
        request.put("upload_id", feed.getId());

        // Same original_* selection as sendTextMessage, with a UserBinder again sending its board
        // id.
        if (original instanceof Note) {
            request.put("original_comment", original.getId());
        } else if (original instanceof SignDocument) {
            request.put("original_signature", original.getId());
        } else if (original instanceof FileItem) {
            request.put("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.put("original_session", ((UserBinder) original).getBoardId());
        } else if (original instanceof Transaction) {
            request.put("original_transaction", original.getId());
        }

        if (session != null && session.hasCustomInfo() && !TextUtils.isEmpty(session.getCustomInfo())) {
            request.put("custom_info", session.getCustomInfo());
        }

        Log.d(TAG, "sendVoiceMessage(), req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void subscribePendingInvites(ResultCallback<Collection<Feed>> callback) {
        // Any previous pending-invites id is passed to unregisterListener and cleared first, so only one
        // is tracked.
        cancelDelegateRequest();
        delegateRequestId = UUID.randomUUID().toString();
        // Registered before the request is handed over. onError feeds the delegate cache and
        // onFailure delivers the initial list.
        client.registerListener(delegateRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleDelegateUpdated(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleDelegateLoaded(response, callback);
            }
        });

        // Unlike the feeds subscription, this uses a general RETRIEVE_LIST scoped by the property
        // name delegate_feeds. That name is also the key both delegate handlers read.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(delegateRequestId);
        request.setSubscribe(true);
        request.setObjectId(board.getId());
        request.put("property", "delegate_feeds");
        Log.d(TAG, "subscribePendingInvites(), request={}", request);
        client.cancelRequest(request);
    }

    /**
     * Addresses the board through to_board_id, not through the object id used by the other
     * requests.
     */
    @Override
    public void createInstantComment(String text, String rtfText, String urlPreview, String customInfo, Conversation session, ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rtfText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // The interceptor gets a TextMessage conversation carrying the given customInfo, plus a
        // RequestHolder with the arguments.
        if (interceptor != null && session == null) {
            Conversation message = new Conversation();
            message.setMessageType(Conversation.MessageType.TextMessage);
            message.setCustomInfo(customInfo);
            try {
                Conversation built = message.build();
                interceptor.intercept(board, message,
                        new RequestHolder(this, built, text, rtfText, urlPreview, customInfo, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        Request request = new Request("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("to_board_id", board.getId());
        if (client.isUserActive(board.getId())) {
            request.setUserActive(true);
        }
        // Plain text wins: rich text is sent only when text is empty, whereas sendTextMessage
        // sends both. Example: text "a" with rich text "b" sends only "a".
        if (!TextUtils.isEmpty(text)) {
            request.put("text", text.trim());
        } else if (!TextUtils.isEmpty(rtfText)) {
            request.put("rich_text", rtfText.trim());
        }
        if (!TextUtils.isEmpty(urlPreview)) {
            request.put("url_preview", urlPreview);
        }

        // The customInfo argument reaches only the interceptor path. The direct request takes
        // custom info from the session, as the other senders do.
        if (session != null && session.hasCustomInfo() && !TextUtils.isEmpty(session.getCustomInfo())) {
            request.put("custom_info", session.getCustomInfo());
        }

        client.submitRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });        
    }

    @Override
    public void createWebappToken(Feed feed, ResultCallback<String> callback) {
        // A null feed throws at once; a null callback is allowed.
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        Request request = new Request("BOARD_CREATE_WEBAPP_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        // The request is scoped by the feed's own board id and item id, so it does not read the
        // attached board.
        request.setObjectId(feed.getBoardId());
        request.setItemId(feed.getId());
        Log.d(TAG, "createWebappToken(), req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    String token = data.getString("account_link_token");
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });        
    }

    @Override
    public void removeFeed(Feed feed, boolean withResource, ResultCallback<Void> callback) {
        //1.remove from the feeds hashmap
        if(feed.isOffline()) {
            // An offline feed found in the cache is removed and reported, then the method returns
            // without a server call or a callback. With no listener set, it is still taken out of
            // the cache, but the code falls through to the server delete below.
            Feed existing = feeds.remove(feed.getId());
            if(existing != null) {
                if (listener != null) {
                    listener.onFeedsRemoved(Arrays.asList(existing));
                    return;
                }
            }
        }

        //2.server operation delete feeds
        int type = feed.getType();
        if (102 == type) {
            Note comment = feed.getBoardComment();
            if (comment != null) {
                deleteComment(comment, callback);
            }
        } else if (200 == type
                || 201 == type
                || 230 == type
                || 240 == type
                || 260 == type
                || 300 == type) {
            // Remove specified resources first.
            FileItem file = feed.getFile();
            if (file != null) {
                BoardInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
                binderFileFolderInteractor.subscribeEvents(board, null, null);
                // Unlike deleteFeedResource, this uses the list form deleteBinders, with a single
                // file.
                binderFileFolderInteractor.deleteBinders(Arrays.asList(file), callback);
            }
        } else {
            switch (type) {
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610:
                    Todo todo = feed.getTodo();
                    if (todo != null) {
                        BoardService todoInteractor = new TodoProfileInteractor();
                        todoInteractor.openBoard(todo, null);
                        todoInteractor.refresh(callback);
                    }
                    break;
            }
        }
    }

    @Override
    public void updateUrlPreview(Feed feed, final String urlPreview, Conversation session, ResultCallback<Void> callback) {
        Note comment = feed.getBoardComment();

        // Same interception rule and offline conversation as updateTextMessage. The holder is an
        // ActionParams carrying only the feed, the preview and the callback.
        if (interceptor != null && session == null) {
            Conversation message = new Conversation();
            message.setMessageType(Conversation.MessageType.TextMessage);
            if (comment != null) {
                message.setCustomInfo(comment.getCustomInfo());
            }
            message.setOffline(true);
            try {
                Conversation built = message.build();
                interceptor.intercept(board, message,
                        new ActionParams(this, built, feed, urlPreview, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        Request request = new Request("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        if (client.isUserActive(board.getId())) {
            request.setUserActive(true);
        }
        if (comment != null) {
            request.put("comment_id", comment.getId());
        }
        // Sends the preview while flagging the text as unmodified, unlike updateTextMessage,
        // which sends true.
        request.put("is_update_url_preview", Boolean.TRUE);
        request.put("url_preview", urlPreview);
        request.put("is_modified", Boolean.FALSE);
        
        if (session != null && session.hasCustomInfo() && !TextUtils.isEmpty(session.getCustomInfo())) {
            request.put("custom_info", session.getCustomInfo());
        }
        Log.d(TAG, "updateURLPreview(), req={}", request);

        client.submitRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void sendVoiceComment(Feed feed, String filePath, long duration, String richText, ResultCallback<Void> callback) {
        // Delegates with no original entity and no Conversation, so an interceptor, if set, takes
        // over.
        sendVoiceMessage(feed, filePath, duration, richText,null,null, callback);
    }

    @Override
    public void deleteUrlPreview(Note comment, ResultCallback<Void> callback) {
        // Clears the preview through UPDATE_COMMENT with only is_delete_url_preview. No text,
        // preview or is_modified field is sent, and a null comment sends no comment_id.
        Request request = new Request("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        if (client.isUserActive(board.getId())) {
            request.setUserActive(true);
        }
        if (comment != null) {
            request.put("comment_id", comment.getId());
        }
        request.put("is_delete_url_preview", Boolean.TRUE);
        Log.d(TAG, "deleteURLPreview(), req={}", request);

        client.submitRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setFavorite(Feed feed, boolean istrue, ResultCallback<Void> callback) {
        // The flag chooses between two request names. The payload is the same in both: the feed's
        // board id and item id.
        String method = istrue ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE";
        Request request = new Request(method);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getBoardId());
        request.setItemId(feed.getId());
        Log.d(TAG, "setFavorite(), req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void setFeedStatus(Feed feed, int status, ResultCallback<Void> callback) {
        Request request = new Request("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getBoardId());
        request.setItemId(feed.getId());
        // The status integer is sent as given, with no range check.
        request.put("status", status);
        Log.d(TAG, "setFeedStatus(), req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void getFeedsByPagination(Long startFeed, Integer prevCount, Integer nextCount, ResultCallback<Collection<Feed>> callback) {
        Request request = new Request("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getId());
        // Each bound is optional: a null startFeed, prevCount or nextCount is simply not sent.
        if (startFeed != null) {
            request.put("start_feed", startFeed);
        }
        if (prevCount != null) {
            request.put("prev_count", prevCount);
        }
        if (nextCount != null) {
            request.put("next_count", nextCount);
        }
        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // Results go through parseFeeds, so they share Feed objects with the
                    // subscription cache and leave out type 810. The callback must be non-null
                    // here, since both branches call it without a check.
                    callback.onSuccess(parseFeeds(response, board.getId()));
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }

        });
    }
}
