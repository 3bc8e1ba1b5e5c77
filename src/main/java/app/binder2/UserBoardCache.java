/*
 * Caches the user's boards from a RETRIEVE_TIMELINE_V1 subscription in one map by board id, adding
 * paged loading, lookups by id and relation-board queries on top. convertItems rebuilds the map
 * from a full snapshot, and classifyChanges applies ADD, UPDATE and DELETE records. fetchPage and
 * onBoardsPage add boards from the pagination feed, whose position comes from the CurrentUser
 * passed in. getBoards answers from the map and asks the server only for missing ids, while
 * collectRelationBoards matches server relation data against boards already in the map.
 */
package app.binder2;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.interactor.ResultCallback;
import app.model2.CurrentUser;
import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

final class UserBoardCache extends ObjectRepository<UserBinder> {
    private final HashMap<String, UserBinder> boardById = new HashMap<>();

    /**
     * Supplies the bottom timestamp for paging and, at construction, the user-scoped flag.
     */
    private final CurrentUser pagination;
    /**
     * Read once in the constructor. When true, relation lookups keep only boards whose owner is
     * the queried user.
     */
    private final boolean userScoped;

    UserBoardCache(SdkClient client, CurrentUser pagination) {
        super(client);

        this.pagination = pagination;
        this.userScoped = pagination.isUserScoped();

        TAG = UserBoardCache.class.getSimpleName();

        addListener(null);
    }

    boolean hasMorePages() {
        long timestamp = pagination.getTimelineBottomFeedTimestamp();
        Log.d(TAG, "timeline bottom user board timestamp: " + timestamp);
        // A bottom timestamp of 0 or below means there is no further page; for example, 0 makes
        // retrieveMore finish without a request.
        return timestamp > 0;
    }

    @Override
    protected Request createSubscribeRequest() {
        Request request = new Request("RETRIEVE_TIMELINE_V1");
        request.setSessionId(coreClient.getSessionId());

        List<String> keys = new ArrayList<>();
        // Asks for the is_meet property, which parseBoard reads when present to set the meet flag.
        keys.add("is_meet");
        request.put("properties", keys);

        return request;
    }

    @Override
    protected Collection<UserBinder> loadData() {
        return new ArrayList<>(boardById.values());
    }

    @Override
    protected void clearData() {
        boardById.clear();
    }

    @Override
    protected Collection<ResponseData> parseItems(ResponseData data) {
        List<ResponseData> items = data != null ? data.getList("boards") : null;

        return items == null ? Collections.emptyList() : items;
    }

    @Override
    protected Collection<UserBinder> convertItems(Collection<ResponseData> dataList) {
        // A snapshot replaces the whole map. Records without an id are dropped, and when two
        // records share one board id the later one is kept.
        boardById.clear();

        for (ResponseData data : dataList) {
            UserBinder entity = parseBoard(data, coreClient.getSessionId());
            if (entity == null) {
                continue;
            }

            // Keyed by the board id, which parseBoard takes from real_board_id when present, not
            // by the record id.
            String binderId = entity.getBoardId();
            boardById.put(binderId, entity);
        }

        return new ArrayList<>(boardById.values());
    }

    @Override
    protected void classifyChanges(
            Collection<ResponseData> dataList,
            Collection<UserBinder> added,
            Collection<UserBinder> updated,
            Collection<UserBinder> deleted) {
        for (ResponseData data : dataList) {
            UserBinder entity = parseBoard(data, coreClient.getSessionId());
            if (entity == null) {
                continue;
            }

            String binderId = entity.getBoardId();
            UserBinder old = boardById.get(binderId);

            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // A known board keeps its cached object and is reported as updated; the new
                // record's fields are not applied.
                if (old == null) {
                    boardById.put(binderId, entity);
                    added.add(entity);
                } else {
                    updated.add(old);
                }

            } else if ("DELETE".equals(operation) && old != null) {
                // A DELETE for a board not in the map is ignored, as are records with any other
                // operation.
                boardById.remove(binderId);
                deleted.add(old);
            }
        }
    }

    private static UserBinder parseBoard(ResponseData data, String orgId) {
        // The record id is required. The meet session key, board id and meet flag are each set
        // only when present, so a missing field keeps whatever the UserBinder constructor gave it.
        String id = data.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        UserBinder entity = new UserBinder(orgId, id);

        String meetSessionKey = data.getString("board_id");
        if (!TextUtils.isEmpty(meetSessionKey)) {
            entity.setMeetSessionKey(meetSessionKey);
        }

        String boardId = data.getString("real_board_id");
        if (!TextUtils.isEmpty(boardId)) {
            entity.setBoardId(boardId);
        }

        if (data.has("is_meet")) {
            entity.setMeet(data.getBoolean("is_meet"));
        }

        return entity;
    }

    UserBinder getBoard(String boardId) {
        return boardById.get(boardId);
    }

    private void onBoardsPage(
            ResultCallback<List<UserBinder>> callback, ApiResponse response, String message) {
        Log.d(TAG, "readUserBindersByPagination, resp={}", response);
        // On failure the callback, if any, gets the error and the map is unchanged.
        if (!response.isSuccess()) {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }

        ResponseData data = response.getData();
        // A success without a boards list counts as an empty page, so the callback gets an empty
        // list.
        Collection<ResponseData> boardData = data != null ? data.getList("boards") : null;
        if (boardData == null) {
            boardData = Collections.emptyList();
        }

        List<UserBinder> result = new ArrayList<>(boardData.size());
        for (ResponseData o : boardData) {
            String boardId = o.getString("board_id");
            String itemId = o.getString("item_id");

            // The entity is built from item_id, while the map key is the page record's board_id.
            UserBinder entity = new UserBinder(coreClient.getSessionId(), itemId);
            // A board already in the map keeps its cached entry; only boards new to the map are
            // stored and handed back, so a page of already known boards yields an empty list.
            if (!boardById.containsKey(boardId)) {
                boardById.put(boardId, entity);
                result.add(entity);
            }
        }

        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private void fetchPage(int limit, ResultCallback<List<UserBinder>> callback) {
        Request request = new Request("READ_USERBOARD_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(coreClient.getSessionId());

        // The page starts at the bottom timestamp held by pagination; nothing in this class moves
        // it forward.
        long timestamp = pagination.getTimelineBottomFeedTimestamp();
        request.put("page_start", timestamp);
        request.put("page_size", limit);

        Log.d(TAG, "readUserBindersByPagination, req={}", request);
        coreClient.sendRequest(request, (r, m) -> onBoardsPage(callback, r, m));
    }

    void retrieveMore(int limit, ResultCallback<List<UserBinder>> callback) {
        // With no more pages the callback gets null rather than an empty list, so callers must
        // handle both.
        if (!hasMorePages()) {
            Log.d(TAG, "retrieveMore done: no more pages");
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        fetchPage(limit, callback);
    }

    void getBoards(Collection<String> boardIds, ResultCallback<Collection<UserBinder>> callback) {
        // Cached boards go straight into result in input order. Missing ids are gathered for one
        // server query, and their results are appended after the cached ones.
        final ArrayList<UserBinder> result = new ArrayList<>(boardIds.size());
        final ArrayList<String> queryIds = new ArrayList<>(boardIds.size());

        for (String id : boardIds) {
            UserBinder o = getBoard(id);
            if (o == null) {
                queryIds.add(id);
            } else {
                result.add(o);
            }
        }

        // When every id is cached, the callback runs at once with no request. The callback must
        // not be null here or on the query path.
        if (queryIds.isEmpty()) {
            callback.onSuccess(result);
            return;
        }

        // Queried boards are handed back but not added to the map, so a later call asks for them
        // again.
        ResultCallback<Collection<UserBinder>> queryCallback = new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> boards) {
                result.addAll(boards);
                callback.onSuccess(result);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                callback.onSuccess(result); // Just succeed with cached
            }
        };

        queryBoards(queryIds, queryCallback);
    }
    
    void refresh(ResultCallback<Void> callback) {
        // Loads one page of up to 30 boards; only boards new to the map reach listeners through
        // onCreated.
        retrieveMore(
                30,
                new ResultCallback<List<UserBinder>>() {
                    @Override
                    public void onSuccess(List<UserBinder> result) {
                        // A null result means there are no more pages, and it still counts as
                        // success.
                        if (result != null && !result.isEmpty()) {
                            notifyBoardsAdded(result);
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError2(errorCode, errorMsg);
                        }
                    }
                });
    }

    private void queryBoards(
            Collection<String> ids, ResultCallback<Collection<UserBinder>> callback) {
        Request request = new Request("QUERY_USERBOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(coreClient.getSessionId());

        request.put("only_query_from_local", Boolean.FALSE);
        request.put("board_ids", ids);

        Log.d(TAG, "queryUserBinders, req={}", request);
        coreClient.sendRequest(request, (r, m) -> onQueryResult(callback, ids, r, m));
    }

    private void onQueryResult(
            ResultCallback callback, Collection boardIds, ApiResponse response, String message) {
        Log.d(TAG, "queryUserBinders, resp={}", response);
        // Failures pass the server's error code and message straight to the callback.
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        ArrayList<UserBinder> result = new ArrayList<>(boardIds.size());

        ResponseData data = response.getData();
        Collection<ResponseData> boardData = data != null ? data.getList("boards") : null;
        if (boardData == null) {
            boardData = Collections.emptyList();
        }
        // Records without an item id are skipped, so the result can be shorter than the ids asked
        // for; three ids with one empty item id yield two boards.
        for (ResponseData datum : boardData) {
            String itemId = datum.getString("item_id");
            if (!TextUtils.isEmpty(itemId)) {
                UserBinder board = new UserBinder(coreClient.getSessionId(), itemId);
                result.add(board);
            }
        }

        callback.onSuccess(result);
    }

    /**
     * The map is returned right after the request is sent and stays empty until the response
     * callback runs; a failed response leaves it empty for good.
     */
    Map<String, Collection<UserBinder>> findRelationBoards(Collection<String> userIds) {
        // Filled by the response callback
        Map<String, Collection<UserBinder>> relationBoards = new ArrayMap<>(userIds.size() * 2);

        Request request = new Request("GET_RELATION_BINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(coreClient.getSessionId());

        request.put("user_ids", userIds);
        Log.d(TAG, "findRelationConversations, req={}", request);
        coreClient.sendRequest(request, (r, m) -> collectRelationBoards(relationBoards, r, m));

        return relationBoards;
    }

    private void collectRelationBoards(
            Map<String, Collection<UserBinder>> map, ApiResponse response, String message) {
        // A failure, missing data or a missing users list leaves the map untouched.
        if (!response.isSuccess()) {
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        Collection<ResponseData> usersData = data.getList("users");
        if (usersData == null) {
            return;
        }

        for (ResponseData o : usersData) {
            String userId = o.getString("user_id");
            if (TextUtils.isEmpty(userId)) {
                continue;
            }

            Collection<ResponseData> boardsData = o.getList("boards");
            if (boardsData == null || boardsData.isEmpty()) {
                continue;
            }

            Collection<UserBinder> boards = new ArrayList<>(boardsData.size());
            for (ResponseData datum : boardsData) {
                String boardId = datum.getString("real_board_id");
                if (TextUtils.isEmpty(boardId)) {
                    continue;
                }

                // Only boards already in the map count, matched by real_board_id; relation boards
                // not loaded yet are left out.
                UserBinder board = boardById.get(boardId);
                if (board != null) {
                    // With userScoped set, a board also needs getBoard().getUserId() equal to the
                    // user id. For example, user u1 with cached boards A owned by u1 and B owned
                    // by u2 keeps only A.
                    if (!userScoped || board.getBoard().getUserId().equals(userId)) {
                        boards.add(board);
                    }
                }
            }

            // Only users with at least one match get an entry, so a lookup for anyone else returns
            // null.
            if (!boards.isEmpty()) {
                map.put(userId, boards);
            }
        }
    }

    private void notifyBoardsAdded(List<UserBinder> boardsAdded) {
        if (boardsAdded.isEmpty()) {
            return;
        }

        // Iterates over a copy so a listener may add or remove listeners while being called, and
        // gives each listener its own copy of the list.
        for (ObjectListener<UserBinder> l : new ArrayList<>(listeners)) {
            l.onCreated(new ArrayList<>(boardsAdded));
        }
    }

    /**
     * The first of the user's boards of a relation with the given user, or null when there is
     * none; the same lookup as findRelationBoards, answered through the callback.
     */
    void findRelationBoard(String userId, ResultCallback<UserBinder> callback) {
        Request request = new Request("GET_RELATION_BINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(coreClient.getSessionId());
        request.put("user_ids", Collections.singletonList(userId));
        // Unlike findRelationBoards, a failure here reaches the callback through onError2.
        coreClient.sendRequest(request, (response, message) -> {
            if (!response.isSuccess()) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            Map<String, Collection<UserBinder>> boards = new ArrayMap<>();
            collectRelationBoards(boards, response, message);
            Collection<UserBinder> found = boards.get(userId);
            // Entries in the map are never empty, so next() always has an element; with several
            // boards the first in response order is returned.
            callback.onSuccess(found == null ? null : found.iterator().next());
        });
    }

    /** Every relation board with the user; null when there is none. */
    void findRelationBoardList(String userId, ResultCallback<java.util.List<UserBinder>> callback) {
        Request request = new Request("GET_RELATION_BINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(coreClient.getSessionId());
        request.put("user_ids", Collections.singletonList(userId));
        coreClient.sendRequest(request, (response, message) -> {
            if (!response.isSuccess()) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            Map<String, Collection<UserBinder>> boards = new ArrayMap<>();
            collectRelationBoards(boards, response, message);
            Collection<UserBinder> found = boards.get(userId);
            // The found collection is copied into a new list before it is handed over.
            callback.onSuccess(found == null ? null : new java.util.ArrayList<>(found));
        });
    }
}
