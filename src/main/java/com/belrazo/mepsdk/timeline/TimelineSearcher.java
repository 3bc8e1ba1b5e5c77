package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.media2.BinderUtil;
import app.model2.UserBinder;
import app.timeline.BinderCallback;

/**
 * Searches the user's binders by title (case-insensitive substring) and hands the matches to its
 * callback. A search looks through the binders loaded so far; loadMore loads the next page of the
 * user's binders and hands on the matches it adds. Each binder is handed on once until reset.
 */
public class TimelineSearcher {

    private final BinderCallback callback;
    private final Set<String> delivered = new HashSet<>();
    private String keyword;

    public TimelineSearcher(BinderCallback callback) {
        this.callback = callback;
    }

    private static ConversationManager binders() {
        return MepCoreManager.getInstance().getMessageManager();
    }

    /** Forgets the keyword and the binders already handed on. */
    public void reset() {
        keyword = null;
        delivered.clear();
    }

    public void search(String text) {
        keyword = text;
        publishMatches();
    }

    /** Whether more of the user's binders remain to be loaded and searched. */
    public boolean hasMore() {
        return !TextUtils.isEmpty(keyword) && binders().isOpenBoardsLoaded();
    }

    public void loadMore() {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        binders().loadBinders(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                publishMatches();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    private void publishMatches() {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        String query = keyword.toLowerCase(Locale.ROOT);
        List<UserBinder> matches = new ArrayList<>();
        for (UserBinder binder : binders().getSharedConversations()) {
            String title = BinderUtil.getMeetTitle(binder);
            if (title.toLowerCase(Locale.ROOT).contains(query) && delivered.add(binder.getBoardId())) {
                matches.add(binder);
            }
        }
        callback.onUserBindersLoaded(matches);
        callback.onComplete();
    }
}
