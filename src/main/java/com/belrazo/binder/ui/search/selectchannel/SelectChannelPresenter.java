/*
 * Presents a list of conversations the user can pick from, plus a keyword search over them. Once
 * attachView subscribes, timeline callbacks push each collection into one section of the attached
 * view: created goes to owned, loaded to recent, updated to pinned and deleted to shared. Each
 * callback also refreshes the empty state. Search runs through a TimelineSearcher built in
 * initialize, and its pages come back to onUserBindersLoaded. initialize must run before search,
 * cleanup or showLoading(true), since those use searchHelper without a null check, while the view
 * is nullable and checked in every callback.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.timeline.BinderCallback;

import app.binder2.ConversationManager;
import app.binder2.ObjectListener;
import app.interactor.ChannelListInteractor;
import app.interactor.ResultCallback;
import app.model2.BinderEntity;
import app.model2.UserBinder;
import app.view.BinderListView;
import app.view.ContentView;

import android.text.TextUtils;

import com.belrazo.mepsdk.timeline.TimelineSearcher;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Lists conversations and matching shared channels for selection, with keyword search. */
public class SelectChannelPresenter implements ContentView, BinderCallback, ObjectListener<UserBinder> {
    private static final String TAG = "e";

    private final ConversationManager timelinePresenter;
    private final ChannelListInteractor channelSource;
    /**
     * When false, collectMatchingChannels skips the channel request and onLoaded shows only the
     * loaded conversations.
     */
    private final boolean fetchChannels;

    /**
     * Null until initialize; cleanup resets it but keeps the same instance.
     */
    private TimelineSearcher searchHelper;

    /**
     * Set by attachView and cleared by detachView; callbacks arriving while it is null only log.
     */
    private BinderListView view;

    SelectChannelPresenter(
            ConversationManager presenter, ChannelListInteractor channelSource, boolean fetchChannels) {
        this.timelinePresenter = presenter;
        this.channelSource = channelSource;
        this.fetchChannels = fetchChannels;
    }

    /**
     * Keeps a shared conversation only when its board id equals some channel's binder id. Channels
     * with an empty binder id are skipped, and each channel adds at most one conversation because
     * the inner loop stops at the first match; two channels with the same binder id add that
     * conversation twice. Matches are added inside onSuccess to the same list this method returns,
     * and an error only logs.
     */
    private Collection<UserBinder> collectMatchingChannels() {
        final Collection<UserBinder> matchingChannels = new ArrayList<>();
        if (fetchChannels) {
            // Read once, before the request, and scanned again for every channel.
            Collection<UserBinder> conversations = timelinePresenter.getSharedConversations();
            channelSource.retrieveChannels(
                    new ResultCallback<List<BinderEntity>>() {
                        @Override
                        public void onSuccess(List<BinderEntity> channels) {
                            for (BinderEntity ch : channels) {
                                String objectId = ch.getBinder();
                                if (TextUtils.isEmpty(objectId)) {
                                    continue;
                                }
                                for (UserBinder userBinder : conversations) {
                                    if (objectId.equals(userBinder.getBoardId())) {
                                        matchingChannels.add(userBinder);
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(
                                    TAG,
                                    "retrieveChannels errorCode={} ,message={}",
                                    errorCode,
                                    errorMessage);
                        }
                    });
        }
        return matchingChannels;
    }

    private void subscribeTimeline() {
        timelinePresenter.addRelationListener(this);
    }

    @Override
    public void onCreated(Collection<UserBinder> conversations) {
        Log.d(TAG, "subscribeTimeline onInit: onCreated conversations.size() = {}", conversations.size());
        if (view != null) {
            // The empty-state flag comes from the manager's open-boards state, not from whether
            // this collection is empty.
            view.showEmpty(timelinePresenter.isOpenBoardsLoaded());
            view.showOwned(conversations);
        }
    }

    @Override
    public void onUserBindersLoaded(Collection<? extends UserBinder> userBinders) {
        // searchHelper is created in initialize, so that must run before search results arrive.
        Log.d(TAG, "onSearched hasMore = {}, userBinders.size() = {}", searchHelper.hasMore(), userBinders.size());
        if (view != null) {
            // For search results the flag is whether more pages remain.
            view.showEmpty(searchHelper.hasMore());
            // The raw cast lets the wildcard collection be passed to showOwned.
            view.showOwned((Collection) userBinders);
        }
    }

    @Override
    public void onLoaded(Collection<UserBinder> conversations) {
        Log.d(TAG, "subscribeTimeline onInit: conversations conversations.size() = {}", conversations.size());
        // Loaded conversations come first, then the matching channels; for example 5 conversations
        // and 2 matches give a list of 7 with the conversations at positions 0 to 4.
        Collection<UserBinder> matchingChannels = collectMatchingChannels();
        List<UserBinder> sharedList = new ArrayList<>(conversations.size() + matchingChannels.size());
        sharedList.addAll(conversations);
        sharedList.addAll(matchingChannels);
        if (view != null) {
            view.showEmpty(timelinePresenter.isOpenBoardsLoaded());
            view.showRecent(sharedList);
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> conversations) {
        Log.d(TAG, "subscribeTimeline onInit: onUpdated conversations.size() = {}", conversations.size());
        if (view != null) {
            view.showEmpty(timelinePresenter.isOpenBoardsLoaded());
            view.showPinned(conversations);
        }
    }

    @Override
    public void showLoading(boolean isSearch) {
        Log.d(TAG, "loadMore isSearch = {}", isSearch);
        if (isSearch) {
            searchHelper.loadMore();
        } else {
            timelinePresenter.loadBinders(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void search(String keyword) {
        Log.d(TAG, "search keyword = {}", keyword);
        searchHelper.reset();
        searchHelper.search(keyword);
    }

    @Override
    public void cleanup() {
        searchHelper.reset();
        // After this the presenter gets no more timeline callbacks until attachView subscribes again.
        timelinePresenter.removeRelationListener(this);
    }

    @Override
    public void initialize(Void aVoid) {
        searchHelper = new TimelineSearcher(this);
    }

    @Override
    public void onDeleted(Collection<UserBinder> conversations) {
        Log.d(TAG, "subscribeTimeline onInit: onDeleted conversations.size() = {}", conversations);
        if (view != null) {
            view.showEmpty(timelinePresenter.isOpenBoardsLoaded());
            // Deleted conversations are handed to the view's shared section.
            view.showShared(conversations);
        }
    }

    @Override
    public void attachView(BinderListView view) {
        // The view is stored before subscribing, so any callback arriving after the subscription
        // finds it set.
        this.view = view;
        subscribeTimeline();
    }

    @Override
    public void detachView() {
        // Only drops the view; the listener stays registered until cleanup, and its callbacks are
        // ignored meanwhile.
        this.view = null;
    }
}
