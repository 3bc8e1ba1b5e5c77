/*
 * Feeds a GeneralFeedsView with sessions (UserBinder) and feed items (BinderInfo) taken from the
 * sync manager. One ChangeListener serves as both the session collection listener and the feed
 * listener. initialize registers it for session changes, attachView adds the feed registration and
 * does an initial load, and cleanup unregisters both. Feed events are flattened into BinderInfo
 * lists through GeneralFeedsUtil.toFeedData. Every view call is guarded by a null check because
 * callbacks can arrive after cleanup.
 */
package presenter;

import app.page.Presenter;

import app.util.GeneralFeedsUtil;

import app.actionitems.BinderInfo;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

import app.binder2.GeneralSubscriptionManager;
import app.binder2.MepCoreManager;
import app.binder2.CollectionListener;

import app.model2.Feed;

/**
 * initialize must run before attachView and cleanup, because both pass the listener it creates.
 */
public class ListPresenter implements Presenter<GeneralFeedsView, Void> {

    private GeneralFeedsView view;
    /**
     * One object implements both listener interfaces; the casts at each add and remove call pick
     * which listener overload the sync manager receives.
     */
    private ChangeListener listener;

    private void loadGroups() {
        // Sessions already held by the sync manager are shown synchronously, before the
        // asynchronous feed fetch below.
        List<UserBinder> boards = MepCoreManager.getInstance().getSyncManager().getItems();
        if (view != null) {
            view.showSessionList(boards);
        }
        // The fetched feed items replace the view's groups; on failure the error is only logged
        // and the view is left unchanged.
        GeneralFeedsUtil.fetchAllFeeds(new ResultCallback<List<BinderInfo>>() {
            @Override
            public void onSuccess(List<BinderInfo> binderInfos) {
                if (view != null) {
                    view.setGroups(binderInfos);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e("Presenter", "onError: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    public void attachView(GeneralFeedsView view) {
        this.view = view;
        // register listener for updates
        MepCoreManager.getInstance().getSyncManager().addListener((GeneralSubscriptionManager.FeedListener) listener);
        // Runs after the view is stored, so the synchronous showSessionList call is not skipped by
        // the null check.
        loadGroups();
    }

    @Override
    public void detachView() {
    }

    @Override
    public void cleanup() {
        // Clearing the view first means any callback racing with the removals below finds null and
        // does nothing.
        this.view = null; // release view
        // un-register listener from updates
        MepCoreManager.getInstance().getSyncManager().removeListener((GeneralSubscriptionManager.FeedListener) listener);
        MepCoreManager.getInstance().getSyncManager().removeListener((CollectionListener<UserBinder>) listener);
    }

    @Override
    public void initialize(Void callback) {
        listener = new ChangeListener();

        // register listener for updates
        MepCoreManager.getInstance().getSyncManager().addListener((CollectionListener<UserBinder>) listener);
    }

    private class ChangeListener implements CollectionListener<UserBinder>, GeneralSubscriptionManager.FeedListener {

        @Override
        public void onAdded(List<Feed> feeds) {
            if (view != null) {
                view.showAddedGroups(feeds);
            }
        }

        @Override
        public void onUpdated(List<Feed> feeds) {
            // A null list is ignored, and feeds whose conversion is null or empty add nothing; two
            // feeds yielding 2 and 0 items produce one list of 2.
            if (feeds != null) {
                List<BinderInfo> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<BinderInfo> binderInfos = GeneralFeedsUtil.toFeedData(feed);
                    if (binderInfos != null && !binderInfos.isEmpty()) {
                        result.addAll(binderInfos);
                    }
                }
                if (view != null) {
                    view.showItems(result);
                }
            }
        }

        @Override
        public void onRemoved(List<Feed> feeds) {
            // Uses the same flattening as updates, but the result is reported to the view as
            // removals.
            if (feeds != null) {
                List<BinderInfo> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<BinderInfo> binderInfos = GeneralFeedsUtil.toFeedData(feed);
                    if (binderInfos != null && !binderInfos.isEmpty()) {
                        result.addAll(binderInfos);
                    }
                }
                if (view != null) {
                    view.showRemovedItems(result);
                }
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> items) {
            // The new sessions are shown first, then each session's feeds are fetched separately.
            if (view != null) {
                view.showAddedSessions(items);
            }

            if (items != null) {
                for (UserBinder userBinder : items) {
                    // Each success calls showItems with only that session's items, so results
                    // arrive one batch per session in whatever order the fetches finish.
                    GeneralFeedsUtil.fetchFeedsOf(userBinder, new ResultCallback<List<BinderInfo>>() {
                        @Override
                        public void onSuccess(List<BinderInfo> binderInfos) {
                            if (view != null) {
                                view.showItems(binderInfos);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String s) {
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
        }

        @Override
        public void onDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.showChangedSessions(items);
            }
        }
    }
}
