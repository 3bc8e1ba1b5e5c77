/*
 * Searches the current org's members through SEARCH_ORG_MEMBER requests and keeps one paged cache
 * of them. sendSearch builds each request from the caller's flags and the directory's permissions.
 * handleMembersResponse turns a page into users plus the sequence to continue from, which is null
 * when the page was short. retrieveAll and search pass pages straight to their callbacks, while
 * refreshCache merges pages into PageState so listCached can answer without a request. searchByIds
 * looks up given ids. The cache is first filled once the directory is connected, and close
 * detaches the listener and empties the cache.
 */
package app.binder2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.User;
import app.network.SdkClient;
import app.util.CollectionUtils;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

final class OrgMemberSearch {
    private static final String TAG = "c";

    private final SdkClient api;

    /**
     * Shared MepCoreManager instance. It supplies the connection state, the connected listener and
     * the two permission flags read in sendSearch.
     */
    private final MepCoreManager directory;

    /**
     * Members collected by refreshCache and read by listCached.
     */
    private final PageState cache = new PageState();

    private final MepCoreManager.ConnectedListener directoryListener = this::onDirectoryChanged;

    /**
     * If the directory is already connected the cache is filled at once; otherwise the listener
     * fills it on a later connected event. The null callback means the result lands only in the
     * cache.
     */
    OrgMemberSearch(SdkClient api, RelationCache relations) {
        this.api = api;
        directory = MepCoreManager.getInstance();
        if (directory.isConnected()) {
            refreshCache(null, 0, true, true, null);
        } else {
            directory.addConnectedListener(directoryListener);
        }
    }

    /**
     * start is the send time and is used only for the logged duration. The totalCount passed on is
     * the number of entries in this page.
     */
    private static void handleMembersResponse(long start, PageCallback callback, String org, int limit, ApiResponse resp, String requestId) {
        long cost = System.currentTimeMillis() - start;
        Log.d(TAG, "request takes {}ms", cost);

        if (!resp.isSuccess()) {
            Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
            callback.onFailure(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        ResponseData data = resp.getData();
        if (data == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
            // A success without data, or with an empty list, is reported as an empty page with no
            // next sequence, so callers stop paging.
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        List<ResponseData> datas = data.getList("group_users");
        if (CollectionUtils.isEmpty(datas)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        int totalCount = datas.size();
        List<User> users = new ArrayList<>(datas.size());
        Long nextSequence = null;
        int count = 0;
        for (ResponseData each : datas) {
            String userId = each.getString("id");
            GroupMember user = new GroupMember(org, userId);
            users.add(user);
            count++;
            // A next sequence exists only when the page is full. With limit 100, a page of 100
            // users yields the sequence of the 100th user, while a page of 60 leaves it null and
            // marks the end.
            if (count == limit) {
                // the last element of a full page
                nextSequence = user.getSequence();
            }
        }

        callback.onSuccess(users, nextSequence, totalCount);
    }

    private void sendSearch(String keyword, long start, int limit, boolean clientOnly, boolean adminOnly, boolean includeRelation, boolean includeSuggested, PageCallback callback) {
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        // org is read from the profile interactor on each call, so searches follow the current
        // flow id.
        String org = interactor.getFlowId();
        boolean canViewAllClients = directory.getNotificationManager().canPrint();
        boolean canBusinessDirectory = directory.getNotificationManager().canView();

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(org);
        req.put("keyword", keyword);
        req.put("start", start);
        req.put("limit", limit);
        // With both permissions only the client filter is sent, and the relation and suggested
        // flags are left out. Otherwise clientOnly takes precedence over adminOnly, so both true
        // sends only filter_client, and the two include flags are always sent.
        if (canViewAllClients && canBusinessDirectory) {
            // only the client filter applies here
            if (clientOnly) {
                req.put("filter_client", true);
            }
        } else {
            if (clientOnly) {
                req.put("filter_client", true);
            } else if (adminOnly) {
                req.put("filter_internal", true);
            }
            req.put("include_relation_user", includeRelation);
            req.put("include_suggested_user", includeSuggested);
        }

        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}", canViewAllClients, canBusinessDirectory, req);

        // Taken just before sending, so the logged cost covers the round trip.
        long start5 = System.currentTimeMillis();
        api.sendRequest(req, (resp, requestId) -> handleMembersResponse(start5, callback, org, limit, resp, requestId));
    }

    /**
     * Same empty-data handling as handleMembersResponse but without paging. Each entry becomes a
     * GroupMember of flowId2.
     */
    private static void handleSearchResponse(ResultCallback<List<GroupMember>> callback, String flowId2, ApiResponse resp, String requestId) {
        Log.i(TAG, "search: resp={}", resp);
        if (!resp.isSuccess()) {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        ResponseData data2 = resp.getData();
        if (data2 == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(Collections.emptyList());
            return;
        }

        List<ResponseData> list = data2.getList("group_users");
        if (CollectionUtils.isEmpty(list)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList());
            return;
        }

        List<GroupMember> rslt = new ArrayList<>(list.size());
        for (ResponseData item : list) {
            String userId = item.getString("id");
            GroupMember user = new GroupMember(flowId2, userId);
            rslt.add(user);
        }

        callback.onSuccess(rslt);
    }

    private void onDirectoryChanged(boolean connected) {
        // Only a connected event that finds the cache empty triggers a refresh. Later events while
        // users are cached do nothing.
        if (connected && cache.users.isEmpty()) {
            refreshCache(null, 0, true, true, null);
        }
    }

    /**
     * Cache key: the user id, else the email, else the unique id. This lets members without an id
     * still get distinct entries when they have an email.
     */
    private static String userKey(User user) {
        String userId = user.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }

        // no user id, fall back to the email
        String email = user.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        return user.getUniqueId();
    }

    /**
     * Pages through client members only, without touching the cache. A sequence of 0 or less
     * starts over with a page of 1000, and any later page asks for 100. At the end, hasMore is
     * false and the sequence is 0.
     */
    void retrieveAll(long sequence, boolean includeRelation, boolean includeSuggested, GroupRepository.ListCallback callback) {
        int size;
        if (sequence <= 0) {
            size = 1000;
        } else {
            Log.d(TAG, "retrieve next page...");
            size = 100;
        }

        sendSearch("", sequence, size, true, false, includeRelation, includeSuggested, new PageCallback() {
            @Override
            public void onSuccess(List<User> items, Long nextSequence, int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}", sequence, size, nextSequence, items.size(), items.size(), totalCount);
                if (callback != null) {
                    boolean hasMore = nextSequence != null;
                    long seq = nextSequence == null ? 0 : nextSequence.longValue();
                    callback.onSuccess(items, hasMore, seq);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", Boolean.TRUE, sequence, size, code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * One page of 100 per call. The filter is applied after the response, so a page may hold fewer
     * than 100 items while hasMore stays true, because hasMore follows the unfiltered page.
     */
    void search(String keyword, GroupRepository.ItemFilter filter, long sequence, boolean clientOnly, boolean adminOnly, boolean includeRelation, boolean includeSuggested, GroupRepository.ListCallback callback) {
        int size = 100;
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", keyword, sequence, size);
        sendSearch(keyword, sequence, size, clientOnly, adminOnly, includeRelation, includeSuggested, new PageCallback() {
            @Override
            public void onSuccess(List<User> items, Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}", keyword, sequence, size, items.size(), nextSequence, totalCount);

                if (filter != null) {
                    List<User> list = new ArrayList<>(items.size());
                    for (User user : items) {
                        if (filter.accept(user)) {
                            list.add(user);
                        }
                    }
                    items = list;
                }

                boolean hasMore = nextSequence != null;
                long nt = nextSequence == null ? 0 : nextSequence.longValue();
                callback.onSuccess(items, hasMore, nt);
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}", keyword, sequence, size, code, message);
                callback.onError(code, message);
            }
        });
    }

    /**
     * A null callback returns without sending. An empty id list reports an empty result without a
     * request.
     */
    void searchByIds(List<String> userIds, ResultCallback<List<GroupMember>> callback) {
        if (callback == null) {
            return;
        }

        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        String flowId = interactor.getFlowId();

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(flowId);
        req.put("user_ids", userIds);

        Log.d(TAG, "search: req={}", req);
        api.sendRequest(req, (resp, requestId) -> handleSearchResponse(callback, flowId, resp, requestId));
    }

    /**
     * A sequence of 0 or less reloads from the start; otherwise the page is appended. A first load
     * asks for 1000, and a reload asks for max(totalCount + 1, 1000). For example, 1500 counted
     * gives 1501 and 200 gives 1000, so one page can cover every known user. Next pages ask for
     * 100.
     */
    void refreshCache(GroupRepository.ItemFilter filter, long sequence, boolean includeRelation, boolean includeSuggested, GroupRepository.ListCallback callback) {
        boolean firstPage = sequence <= 0;
        int size = 100;
        if (firstPage) {
            if (cache.users.isEmpty()) {
                size = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                size = Math.max(cache.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            Log.d(TAG, "retrieve next page...");
        }

        int finalSize22 = size;
        sendSearch("", sequence, size, false, true, includeRelation, includeSuggested, new PageCallback() {
            @Override
            public void onSuccess(List<User> users, Long nextSequence, int totalCount) {
                List<User> items = new ArrayList<>(users.size());

                // On the first page a new map is built so that users missing from the response can
                // be dropped. On later pages the cache map itself is updated in place.
                LinkedHashMap<String, User> tmps = firstPage ? new LinkedHashMap<>(users.size()) : cache.users;

                for (User user : users) {
                    String key = userKey(user);
                    // reuse the cached instance when present
                    User old = cache.users.remove(key);
                    User got = old == null ? user : old;
                    User replaced = tmps.put(key, got);
                    // A key can repeat within tmps only on a first page. The later user then
                    // replaces the earlier one in the map, while items keeps both.
                    if (replaced != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, replaced, got);
                    }
                    // The filter only limits what the callback receives; filtered-out users still
                    // enter the cache.
                    if (filter != null && !filter.accept(user)) {
                        continue;
                    }
                    items.add(got);
                }
                if (firstPage) {
                    // clear drops users the response did not return and resets the counters before
                    // the new map is copied in.
                    cache.clear();
                    cache.users.putAll(tmps);
                }
                cache.hasMore = nextSequence != null;
                cache.nextSequence = nextSequence == null ? 0 : nextSequence.longValue();
                // Adds this page's entry count. Because a first page resets the count to 0, it
                // equals the entries received since the last reload: a first page of 1000 followed
                // by one of 100 gives 1100.
                cache.totalCount += totalCount;

                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}", sequence, finalSize22, nextSequence, items.size(), users.size(), totalCount);

                if (callback != null) {
                    callback.onSuccess(items, cache.hasMore, cache.nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", Boolean.TRUE, sequence, finalSize22, code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    void listCached(GroupRepository.ItemFilter filter, GroupRepository.ListCallback callback) {
        // Answers synchronously from the cache with the paging state left by the last refresh. A
        // null filter returns all cached users.
        Collection<User> values = this.cache.users.values();
        List<User> items = new ArrayList<>(values.size());
        if (filter == null) {
            items.addAll(values);
        } else {
            for (User user : values) {
                if (filter.accept(user)) {
                    items.add(user);
                }
            }
        }
        callback.onSuccess(items, cache.hasMore, cache.nextSequence);
    }

    void close() {
        directory.removeConnectedListener(directoryListener);
        cache.clear();
    }

    /**
     * Result of one SEARCH_ORG_MEMBER page: the users, the sequence to continue from (null at the
     * end), and the page's entry count.
     */
    private interface PageCallback {
        void onSuccess(List<User> items, Long nextSequence, int totalCount);

        void onFailure(int code, String message);
    }

    /**
     * Paging state of the cache. hasMore starts true and returns to true on clear, before any page
     * has been read.
     */
    private final class PageState {
        final LinkedHashMap<String, User> users = new LinkedHashMap<>();

        long nextSequence = 0;

        boolean hasMore = true;

        int totalCount = 0;

        void clear() {
            users.clear();
            nextSequence = 0;
            hasMore = true;
            totalCount = 0;
        }
    }
}
