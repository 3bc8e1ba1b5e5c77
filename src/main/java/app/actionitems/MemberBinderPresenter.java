/*
 * Keeps a cached list of plain boards, limited to either archived or non-archived ones, and
 * combines it with paged server search results for a member search screen. start registers this
 * object as the listener of a UserBindersInteractorImpl, whose added, removed and updated events
 * keep the cache current and are forwarded to the attached BinderListView. attachView then
 * subscribes for the initial set, so start must run before attachView. showAlert runs a search,
 * resolves the results against the cache, gathers them in pendingBinders across pages and shows
 * them beside the local keyword matches; showToast redisplays both from memory without a request.
 */
package app.actionitems;

import com.belrazo.util.Log;

import app.binder2.MepCoreManager;
import app.interactor.ChatLifecycle;
import app.interactor.GlobalSearchInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;
import app.interactor.UserBindersInteractorImpl;
import app.media2.BinderUtil;
import app.model2.UserBinder;
import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MemberBinderPresenter implements HomeView, ChatLifecycle.ChatLifecycleListener {

    private static final String TAG = "r0";

    private GlobalSearchInteractorImpl queryClient;
    private ChatLifecycle subscription;
    private List<UserBinder> binders;
    private List<UserBinder> pendingBinders;
    private BinderListView presenter;
    private SearchInteractor.SearchCriteria request;
    /**
     * Set when showAlert calls itself to fetch more; the next call then keeps pendingBinders, the
     * offset and the current criteria instead of starting a new search.
     */
    private Boolean reloadPending;
    /**
     * Random id of the current search, used to cancel it when a new one starts; the text the user
     * typed is passed to the criteria separately.
     */
    private String keyword;
    private int offset;
    /**
     * When true only archived binders are kept, otherwise only non-archived ones; it is set
     * through setRefreshing.
     */
    private boolean archivedOnly;

    public MemberBinderPresenter() {
        binders = new ArrayList<>();
        keyword = "";
        offset = 0;
        reloadPending = false;
        queryClient = new GlobalSearchInteractorImpl();
        pendingBinders = new ArrayList<UserBinder>();
        archivedOnly = false;
    }

    private boolean matchesArchiveFilter(UserBinder binder) {
        if (archivedOnly) {
            return binder.isArchive();
        }
        return !binder.isArchive();
    }

    /**
     * Maps each search item to the first cached binder with the same board id and drops items with
     * no cached match. Each match is stamped with the item's user board id and with the current
     * session id as its owner. Null or empty input gives an empty list.
     */
    private List<UserBinder> resolveBinders(List<SearchInteractor.SearchItem> items) {
        List<UserBinder> resolved = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return resolved;
        }
        List<UserBinder> candidates = new ArrayList<>(binders);
        for (SearchInteractor.SearchItem item : items) {
            Iterator<UserBinder> it = candidates.iterator();
            while (it.hasNext()) {
                UserBinder binder = it.next();
                if (item.getBoardId().equals(binder.getBoardId())) {
                    binder.setUserBoardId(item.getUserBoardId());
                    binder.setOwnerId(ServiceLocator.getSdkClient().getSessionId());
                    resolved.add(binder);
                    break;
                }
            }
        }
        return resolved;
    }

    /**
     * Case-insensitive substring match of the query on each cached binder's meet title, so an
     * empty query keeps every binder. It works on a copy, which leaves the cache itself untouched.
     */
    private List<UserBinder> filterByKeyword(String query) {
        List<UserBinder> filtered = new ArrayList<>(binders);
        Iterator<UserBinder> iterator = filtered.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            String title = BinderUtil.getMeetTitle(binder).toLowerCase();
            if (!title.contains(query.toLowerCase())) {
                iterator.remove();
            }
        }
        return filtered;
    }

    /**
     * Replaces the cache with the plain boards in source that pass the archive filter and shows
     * them sorted. A null or empty source is ignored, which leaves the previous cache and view as
     * they were.
     */
    private void applyBinders(List<UserBinder> source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        binders.clear();
        for (UserBinder binder : source) {
            if (binder.isPlainBoard() && matchesArchiveFilter(binder)) {
                binders.add(binder);
            }
        }
        if (presenter != null) {
            presenter.showSortedBinders(binders);
        }
    }

    @Override
    public void onBindersAdded(List<UserBinder> source) {
        List<UserBinder> updated = new ArrayList<>();
        for (UserBinder binder : source) {
            if (binder.isPlainBoard() && matchesArchiveFilter(binder)) {
                updated.add(binder);
                binders.add(binder);
            }
        }
        if (presenter != null) {
            presenter.updateBinders(updated);
        }
    }

    @Override
    public void start(Void param) {
        subscription = new UserBindersInteractorImpl();
        subscription.init(this);
    }

    @Override
    public void stop() {
        if (subscription != null) {
            subscription.cleanup();
            subscription = null;
        }
    }

    @Override
    public void detachView() {
        presenter = null;
    }

    @Override
    public void onBindersRemoved(List<UserBinder> source) {
        for (UserBinder binder : source) {
            if (binder.isPlainBoard()) {
                binders.remove(binder);
            }
        }
        if (presenter != null) {
            presenter.removeBinders(source);
        }
    }

    @Override
    public void setRefreshing(boolean enabled) {
        this.archivedOnly = enabled;
    }

    @Override
    public void onBindersUpdated(List<UserBinder> source) {
        List<UserBinder> added = new ArrayList<>();
        List<UserBinder> removed = new ArrayList<>();
        for (UserBinder binder : source) {
            if (binder.isPlainBoard()) {
                if (binders.contains(binder)) {
                    if (!matchesArchiveFilter(binder)) {
                        binders.remove(binder);
                        removed.add(binder);
                    }
                } else if (matchesArchiveFilter(binder)) {
                    binders.add(binder);
                    added.add(binder);
                }
            }
        }
        if (presenter != null) {
            if (!added.isEmpty()) {
                presenter.updateBinders(added);
            } else {
                presenter.showBinders(source);
            }
            if (!removed.isEmpty()) {
                presenter.removeBinders(removed);
            }
        }
    }

    @Override
    public void showAlert(final String query, final Boolean refresh) {
        if (queryClient == null) {
            return;
        }

        final List<UserBinder> filtered;

        // If reload pending , we will keep the pending list
        if (!reloadPending && !refresh) {
            pendingBinders.clear();
        }

        filtered = filterByKeyword(query);
        if (!refresh && !reloadPending) {
            offset = 0;
            queryClient.cancelRequest(keyword);
            keyword = UUID.randomUUID().toString();
            request = new SearchInteractor.SearchCriteria(keyword).category("member");
        }

        // Cleared before sending, so only a follow-up call set up in onSuccess continues the same
        // search.
        reloadPending = false;
        // Covers a refresh or reload that arrives before any new search has created the criteria.
        if (request == null) {
            request = new SearchInteractor.SearchCriteria(keyword).category("member");
        }
        request.keyword(query)
                .pageNumber(offset)
                .pageSize(20);
        if (archivedOnly) {
            request.dataSource("archived_boards");
        }

        queryClient.search(request, new ResultCallback<SearchInteractor.SearchResultPage>() {
            @Override
            public void onSuccess(SearchInteractor.SearchResultPage page) {
                int total;
                List<SearchInteractor.SearchItem> items;

                if (page == null) {
                    return;
                }

                total = page.getTotalCount();

                offset += total;
                items = page.getItems();
                // Drops items whose local conversation is not a plain board, and items already
                // among the local keyword matches, so nothing is shown twice.
                Iterator<SearchInteractor.SearchItem> iterator = page.getItems().iterator();
                while (iterator.hasNext()) {
                    SearchInteractor.SearchItem item = iterator.next();
                    UserBinder binder =
                            MepCoreManager.getInstance().getMessageManager().getConversation(item.getBoardId());
                    if (binder != null) {
                        if (!binder.isPlainBoard()) {
                            iterator.remove();
                        } else if (filtered != null) {
                            for (UserBinder x : filtered) {
                                if (item.getBoardId().equals(x.getBoardId())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                }
                pendingBinders.addAll(resolveBinders(items));

                // If the pending list is not complete and the server still reports results, send the request again.
                if ((pendingBinders.isEmpty() || pendingBinders.size() < 20 || items.isEmpty()) && page.getTotalCount() > 0) {
                    reloadPending = true;
                    showAlert(query, refresh);
                    return;
                }

                if (presenter != null) {
                    // filtered holds the local matches computed before the request was sent.
                    presenter.showChanges(filtered, pendingBinders);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                // Any search failure switches the view to the empty state.
                if (presenter != null) {
                    presenter.showEmpty();
                }
            }
        });
    }

    @Override
    public void attachView(BinderListView view) {
        presenter = view;
        subscription.subscribe(true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> source) {
                List<UserBinder> cached = new ArrayList<>(source);
                applyBinders(cached);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribe errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void showToast(final String query) {
        final List<UserBinder> filtered;
        final List<UserBinder> newList;

        filtered = filterByKeyword(query);
        newList = new ArrayList<>(pendingBinders);

        Iterator<UserBinder> iterator = newList.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            for (UserBinder x : filtered) {
                if (binder.getBoardId().equals(x.getBoardId())) {
                    iterator.remove();
                }
            }
        }

        if (presenter != null) {
            presenter.showChanges(filtered, newList);
        }
    }

}
