/*
 * Feeds a BinderListView from one list of binders that is filtered, sorted and handed to the view.
 * Binder sets arrive through binderListener once attachView registers it with the message manager.
 * onLoaded replaces the list and, when channels are on, appends the matching chat-manager binders
 * fetched through chatSource; TimelineSearcher results arrive in onUserBindersLoaded and are
 * appended the same way. initialize must run before attachView, and the filters stored by
 * loadBinders apply only to batches that arrive after that call. fetchBinders and forwardBinder
 * answer callers directly and leave the shown list alone.
 */
package app.binder;

import app.page.BasePresenter;

import app.timeline.BinderCallback;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.mepsdk.timeline.TimelineSearcher;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.model.Payload;
import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.interactor.ChannelListInteractor;
import app.interactor.ChannelListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import org.greenrobot.eventbus.EventBus;

import app.model2.BinderEntity;
import app.model2.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class BinderListPresenterImpl extends BasePresenter<BinderListView, Void> implements BinderListPresenter, BinderCallback {

    private static final String TAG = BinderListPresenterImpl.class.getSimpleName();

    /**
     * Binders the view shows. refreshView and onUserBindersLoaded sort it in place and pass this
     * same instance to setListItems, so later changes here reach the object the view holds.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private TimelineSearcher timeline;
    private ChannelListInteractor chatSource;
    private ConversationManager binderRepository;

    /**
     * Filter settings that loadBinders replaces. filterBinders reads them for every incoming
     * batch, and filterType also decides in onLoaded whether channels are fetched.
     */
    private boolean excludeCurrent = false;
    private String currentBinderId = "";
    private boolean showFlowConversations = true;
    private int filterType = 0;
    /**
     * Delegates to compareBinders so each sort reads currentBinderId as it stands at that moment.
     */
    private Comparator<UserBinder> binderComparator = (o1, o2) -> compareBinders(o1, o2);

    /**
     * A binder is selectable only when BinderUtil.isBinderEditable returns true and it is not socially
     * suspended. Null is never selectable, so removeReadOnlyBinders also drops null entries.
     */
    public static boolean isSelectableBinder(UserBinder binder) {
        if (binder != null) {
            return BinderUtil.isBinderEditable(binder) && !binder.isSocialSuspended();
        }
        return false;
    }

    /**
     * Appends to binderList the chat-manager binders whose board id matches a channel that
     * chatSource returns. A failed fetch still reports success, with a plain copy of binderList,
     * so the caller never sees an error. When chatSource is null the callback is never invoked.
     */
    private void fetchExtraBinders(List<UserBinder> binderList, ResultCallback<List<UserBinder>> callback) {
        if (chatSource != null) {
            chatSource.retrieveChannels(new ResultCallback<List<BinderEntity>>() {
                @Override
                public void onSuccess(List<BinderEntity> result) {
                    List<UserBinder> boards = MepCoreManager.getInstance().getChatManager().getItems();
                    List<UserBinder> mergedBinders = mergeBinders(binderList, result, boards);
                    if (callback != null) {
                        callback.onSuccess(mergedBinders);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<>(binderList));
                    }
                }
            });
        }
    }

    /**
     * Channels are used only when the connection supports them and the current group has channel
     * subscription enabled. initialize, onLoaded and fetchBinders all check this.
     */
    private boolean isFeatureEnabled() {
        return (MepCoreManager.getInstance().getSessionManager().getConnectionManager().isChannelSupported()
                && MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isChannelSubscriptionEnabled());
    }

    /**
     * An empty currentBinderId matches nothing, so the comparator then orders only by time and
     * title.
     */
    private boolean isCurrentBinder(UserBinder binder) {
        if (TextUtils.isEmpty(currentBinderId)) {
            return false;
        }
        return TextUtils.equals(currentBinderId, binder.getBoardId());
    }

    /**
     * Newest first: the current binder always leads, then binders by effective timestamp in
     * descending order, and equal timestamps fall back to case-insensitive title order. For
     * example, a binder with no feed timestamp and updated time 500 sorts ahead of one whose feed
     * timestamp is 300.
     */
    private int compareBinders(UserBinder lhs, UserBinder rhs) {
        if (isCurrentBinder(lhs)) {
            return -1;
        }

        if (isCurrentBinder(rhs)) {
            return 1;
        }

        // A feed timestamp of zero or less counts as absent, and the updated time stands in for
        // it.
        long lFeedTS = lhs.getLastFeedTimestamp() > 0 ? lhs.getLastFeedTimestamp() : lhs.getUpdatedTime();
        long rFeedTS = rhs.getLastFeedTimestamp() > 0 ? rhs.getLastFeedTimestamp() : rhs.getUpdatedTime();

        if (lFeedTS > rFeedTS) {
            return -1;
        } else if (lFeedTS < rFeedTS) {
            return 1;
        } else {
            String lTitle = BinderUtil.getMeetTitle(lhs);
            String rTitle = BinderUtil.getMeetTitle(rhs);
            // If either title is null the pair compares equal, and the stable sort keeps their
            // relative order.
            if (lTitle != null && rTitle != null) {
                return lTitle.compareToIgnoreCase(rTitle);
            }
        }
        return 0;
    }

    /**
     * Returns a copy of binderList followed by each board whose id equals some entity's binder
     * value, in entity order. Nothing is checked against binderList, so a board already in it, or
     * one matched by two entities, is added again. A null result or null boards leaves the copy
     * unchanged.
     */
    private List<UserBinder> mergeBinders(List<UserBinder> binderList, List<BinderEntity> result, List<UserBinder> boards) {
        List<UserBinder> mergedBinders = new ArrayList<>(binderList);
        if (result != null && boards != null) {
            for (BinderEntity entity : result) {
                for (UserBinder entry : boards) {
                    if (Objects.equals(entity.getBinder(), entry.getBoardId())) {
                        mergedBinders.add(entry);
                    }
                }
            }
        }
        return mergedBinders;
    }

    /**
     * Removes only the first binder whose board id equals currentBinderId, then stops. A null
     * collection or an empty id only logs a warning.
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String currentBinderId) {
        if (binders == null || TextUtils.isEmpty(currentBinderId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (!TextUtils.isEmpty(currentBinderId) &&
                    TextUtils.equals(binder.getBoardId(), currentBinderId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Removes in place every binder for which isBoardType100 is true. A null collection only logs
     * a warning.
     */
    public static void removeFlowConversationBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(TAG, "removeFlowConversationBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (binder.isBoardType100()) {
                iterator.remove();
            }
        }
    }

    /**
     * Works on a copy, so the caller's collection is never changed, and null yields an empty list.
     * Whether the current-binder step runs depends on excludeCurrent. Read-only binders and meets
     * are always removed, and flow conversations are removed only when showFlowConversations is
     * false.
     */
    private List<UserBinder> filterBinders(Collection<UserBinder> binders) {
        List<UserBinder> filterBinders = new ArrayList<>();
        if (binders != null) {
            filterBinders.addAll(binders);
            if (!excludeCurrent) {
                BinderListPresenterImpl.removeCurrentBinder(filterBinders, currentBinderId);
            }
            BinderListPresenterImpl.removeReadOnlyBinders(filterBinders, filterType);
            if (!showFlowConversations) {
                BinderListPresenterImpl.removeFlowConversationBinders(filterBinders);
            }
        }
        return filterBinders;

    }

    /**
     * Removes in place every entry that isSelectableBinder rejects and every meet. When filterType
     * is 124 or 125, channel meets are removed as well.
     */
    public static void removeReadOnlyBinders(Collection<UserBinder> binders, int filterType) {
        if (binders == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (!isSelectableBinder(binder) || binder.isMeet()) {
                iterator.remove();
                continue;
            }
            if (filterType == 124 && BinderUtil.isChannelMeet(binder) ||
                    filterType == 125 && BinderUtil.isChannelMeet(binder)) {
                iterator.remove();
            }
        }
    }

    /**
     * Receives binder sets from the message manager once clearSearch has registered it.
     */
    private ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> binders) {
            // New binders are filtered and appended, and refreshView then re-sorts the whole list.
            BinderListPresenterImpl.this.binders.addAll(filterBinders(binders));
            refreshView();
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {

        }

        @Override
        public void onDeleted(Collection<UserBinder> binders) {
            // Deletions apply only while a view is attached. removeAll matches by equals, and the
            // list is shown without a re-sort because removal keeps the existing order.
            if (BinderListPresenterImpl.this.view != null) {
                BinderListPresenterImpl.this.binders.removeAll(binders);
                BinderListPresenterImpl.this.view.setMoreEnabled(binderRepository.isOpenBoardsLoaded());
                BinderListPresenterImpl.this.view.setListItems(BinderListPresenterImpl.this.binders);
            }
        }

        @Override
        public void onLoaded(Collection<UserBinder> binders) {
            // A full load clears the list before adding the filtered batch, so entries from an
            // earlier load or search do not survive.
            BinderListPresenterImpl.this.binders.clear();
            BinderListPresenterImpl.this.binders.addAll(filterBinders(binders));
            // Channel binders are fetched only when the feature is on and filterType is neither
            // 115 nor 180. chatSource exists only if the feature was on at initialize, and cleanup
            // sets it to null; while it is null, this branch does not refresh the view.
            if (isFeatureEnabled() && filterType != 115 && filterType != 180) {
                if (chatSource != null) {
                    chatSource.retrieveChannels(new ResultCallback<List<BinderEntity>>() {
                        @Override
                        public void onSuccess(List<BinderEntity> result) {
                            List<UserBinder> boards = MepCoreManager.getInstance().getChatManager().getItems();
                            List<UserBinder> additionalBinders = new ArrayList<>();
                            if (result != null && boards != null) {
                                for (BinderEntity entity : result) {
                                    for (UserBinder entry : boards) {
                                        // Matches the same way as mergeBinders, but skips binders
                                        // for which isAcdLeaveMessage is true. The matches pass
                                        // through filterBinders before they join the list.
                                        if (Objects.equals(entity.getBinder(), entry.getBoardId()) && !entry.isAcdLeaveMessage()) {
                                            additionalBinders.add(entry);
                                        }
                                    }
                                }
                                BinderListPresenterImpl.this.binders.addAll(filterBinders(additionalBinders));
                            }
                            // Refreshing on both success and error hides the progress indicator
                            // and shows the base list even when the channel fetch fails.
                            refreshView();
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            refreshView();
                        }
                    });
                }
            } else {
                refreshView();
            }

        }
    };

    /**
     * Does nothing without a view. Otherwise it hides progress, passes isOpenBoardsLoaded to
     * setMoreEnabled, sorts the list and shows it.
     */
    private void refreshView() {
        if (view != null) {
            view.hideProgress();
            view.setMoreEnabled(binderRepository.isOpenBoardsLoaded());
            Collections.sort(BinderListPresenterImpl.this.binders, binderComparator);
            view.setListItems(BinderListPresenterImpl.this.binders);
        }
    }

    @Override
    public void onUserBindersLoaded(Collection<? extends UserBinder> binders) {
        List<UserBinder> nbinders = new ArrayList<>();
        nbinders.addAll(binders);
        this.binders.addAll(filterBinders(nbinders));

        Collections.sort(this.binders, binderComparator);
        if (view != null) {
            view.hideProgress();
            view.setMoreEnabled(timeline.hasMore());
            view.setListItems(this.binders);
        }
    }

    @Override
    public void initialize(Void data) {
        // Must run before attachView, because attachView reaches binderRepository through
        // clearSearch.
        binderRepository = MepCoreManager.getInstance().getMessageManager();
        timeline = new TimelineSearcher(this);
        if (isFeatureEnabled()) {
            // chatSource is created only if channels are enabled at this point; later channel
            // paths check it for null.
            chatSource = new ChannelListInteractorImpl();
            chatSource.setGroup(MyProfileInteractorImpl.getInstance().getFlowId(), null);
        }
    }

    /**
     * Only stores the filters; nothing is loaded or filtered again here.
     */
    @Override
    public void loadBinders(boolean excludeCurrent, String currentBinderId, boolean showFlowConversations, int filterType) {
        this.excludeCurrent = excludeCurrent;
        this.currentBinderId = currentBinderId;
        this.showFlowConversations = showFlowConversations;
        this.filterType = filterType;
    }

    @Override
    public void attachView(BinderListView view) {
        super.attachView(view);
        // Progress stays visible until refreshView, onUserBindersLoaded or onComplete hides it.
        view.showProgress();
        clearSearch();
    }

    @Override
    public void clearSearch() {
        // Removing the listener before adding it means repeated calls, from attachView or from
        // outside, re-register the same instance rather than adding it next to itself.
        binderRepository.removeRelationListener(binderListener);
        binderRepository.addRelationListener(binderListener);
    }


    @Override
    public void cleanup() {
        super.cleanup();
        binderRepository.removeRelationListener(binderListener);
        if (chatSource != null) {
            // Setting chatSource to null makes later channel branches skip the fetch.
            chatSource.reset();
            chatSource = null;
        }
    }

    @Override
    public void onError(int code, String msg) {

    }

    @Override
    public void fetchBinders(ResultCallback<List<UserBinder>> callback) {
        // Returns the shared conversations unfiltered and separate from the shown list. With
        // channels enabled, fetchExtraBinders appends the channel matches.
        List<UserBinder> binderList = new ArrayList<>(binderRepository.getSharedConversations());
        if (isFeatureEnabled()) {
            fetchExtraBinders(binderList, callback);
        } else {
            if (callback != null) {
                callback.onSuccess(binderList);
            }
        }
    }

    @Override
    public void loadMore() {
        binderRepository.loadBinders(null);
    }

    @Override
    public void search(String text, boolean isLoadMore) {
        if (isLoadMore) {
            timeline.loadMore();
        } else {
            if (view != null) {
                // The list is cleared only while a view is attached; the timeline is reset in both
                // cases before the new query.
                binders.clear();
                view.setListItems(binders);
            }
            timeline.reset();
            timeline.search(text);
        }
    }

    @Override
    public void onComplete() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Override
    public void forwardBinder(UserBinder binder, Bundle data) {
        // data must be non-null, because action_id is read from it. A null binder is logged and
        // nothing is posted.
        if (binder == null) {
            Log.w(TAG, "onBoardSelected: invalid binder!");
            return;
        }
        Payload payload = new Payload(binder, data.getInt("action_id"));
        // the chat's presenter reads the chosen binder as the data and the arguments as the extras
        payload.setExtras(data);
        payload.setData(binder);
        EventBus.getDefault().post(payload);
    }
}
