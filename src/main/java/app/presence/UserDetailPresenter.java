/*
 * Loads the chats shared with one user or one team and shows them sorted. initialize subscribes to
 * binder lifecycle events, and loadUser picks a user or team interactor. attachView and every
 * binder added, removed or updated event call loadChats, which fetches, sorts and pushes the list
 * to the view. cleanup releases the interactors and the subscription, while detachView only drops
 * the view, so later results are not shown.
 */
package app.presence;

import com.belrazo.util.Log;

import app.workflow.ServiceLocator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.Entity;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.ChatLifecycle;
import app.interactor.GroupInteractor;
import app.interactor.MemberProfileInteractor;
import app.interactor.MemberProfileInteractorImpl;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;

/**
 * 用户个人信息详情|实现
 */
class UserDetailPresenter implements UserDetailContract, ChatLifecycle.ChatLifecycleListener {
    private final static String TAG = "X";

    /**
     * Source of binder change events. It is set in initialize and released in cleanup.
     */
    private ChatLifecycle lifecycle;
    private ChatListView view;
    private User user;
    private MemberProfileInteractor loader;
    private Team userTeam;
    private GroupInteractor teamLoader;

    @Override
    public void initialize(Void param) {
        lifecycle = new UserBindersInteractorImpl();
        lifecycle.setListener(this);
        lifecycle.subscribe(true, null);
    }

    @Override
    public void attachView(ChatListView view) {
        this.view = view;

        loadChats();
    }

    @Override
    public void onBindersUpdated(List<UserBinder> users) {
        loadChats();
    }

    @Override
    public void loadUser(Entity entity) {
        // Both a user and a team can be set; loadChats uses the user loader when one exists.
        if (entity instanceof User) {
            this.user = (User) entity;
            loader = new MemberProfileInteractorImpl();
            loader.init(ServiceLocator.getSdkClient(), user);
        } else if(entity instanceof Team) {
            this.userTeam = (Team) entity;
            // The team interactor needs no init step because the team is passed with each fetch.
            teamLoader = new BizGroupInteractorImpl();
        }
    }

    @Override
    public void cleanup() {
        // Each resource is released only if present and then nulled, so calling cleanup twice does
        // nothing the second time.
        if (loader != null) {
            loader.clear();
            loader = null;
        }

        if (lifecycle != null) {
            lifecycle.release();
            lifecycle = null;
        }

        if (teamLoader != null) {
            teamLoader.release();
            teamLoader = null;
        }

    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * 排序：会话在前，其次是有社交类型的关系，再次是无社交类型的关系，同类按最后动态时间倒序
     */
    private static int compareChats(UserBinder b1, UserBinder b2) {
        // Any binder that is neither a conversation nor a relation falls into a fourth, last tier.
        // Long.compare avoids the overflow that subtracting timestamps could cause. For example, a
        // conversation at 100 sorts before a relation at 500, and two conversations at 100 and 200
        // sort 200 first.
        if (b1.isConversation() && b2.isConversation()) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        } else if (b1.isConversation()) {
            return -1;
        } else if (b2.isConversation()) {
            return 1;
        }

        if (b1.isRelation() && b1.getSocialType() != 0 &&
                b2.isRelation() && b2.getSocialType() != 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        } else if (b1.isRelation() && b1.getSocialType() != 0) {
            return -1;
        } else if (b2.isRelation() && b2.getSocialType() != 0) {
            return 1;
        } else if (b1.isRelation() && b1.getSocialType() == 0 &&
                b2.isRelation() && b2.getSocialType() == 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        } else if (b1.isRelation() && b1.getSocialType() == 0) {
            return -1;
        } else if (b2.isRelation() && b2.getSocialType() == 0) {
            return 1;
        }

        // Reached only when neither binder is a conversation or a relation, so only time decides.
        return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
    }

    Comparator<UserBinder> chatComparator = (b1, b2) -> compareChats(b1, b2);

    /**
     * Does nothing until loadUser has been given a user or a team.
     */
    public void loadChats() {
        if (loader != null) {
            loader.fetchSharedBinders(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        // The callback's list is sorted in place. In this branch it is sorted only
                        // while a view is attached; the team branch below sorts first regardless.
                        Collections.sort(binders, chatComparator);
                        view.showChats(binders);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errCode, errMsg);
                    if (view != null) {
                        // Null makes the adapter clear its source list, so a failed fetch shows an
                        // empty list.
                        view.showChats(null);
                    }
                }
            });
        } else if (teamLoader != null && userTeam != null) {
            teamLoader.fetchSharedBinders(userTeam, new ResultCallback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    Collections.sort(binders, chatComparator);
                    if (view != null) {
                        view.showChats(binders);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errCode, errMsg);
                    if (view != null) {
                        view.showChats(null);
                    }
                }
            });
        }
    }


    /**
     * Additions and removals refetch the whole list rather than merging the change.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        loadChats();
    }

    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        loadChats();
    }

}
