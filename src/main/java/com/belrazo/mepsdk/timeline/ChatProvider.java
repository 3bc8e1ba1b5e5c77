package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.interactor.ResultCallback;
import app.media2.BinderUtil;
import app.model2.BoardCollaborator;
import app.timeline.BinderListProvider;

/**
 * The timeline's chats (the user's binders in chat order) handed to the current mode, and their
 * pager: the next page of boards, and a search over the chats by title and by member name.
 */
public class ChatProvider {

    private final UserBinderManager userBinderManager;
    private final BinderListProvider chats = new BinderListProvider();
    private final Pager pager = new Pager();
    private ModeHandler modeHandler;

    public ChatProvider(UserBinderManager userBinderManager) {
        this.userBinderManager = userBinderManager;
    }

    Pager getPager() {
        return pager;
    }

    /** The mode now listening to the chats; it gets the loaded chats at once. */
    void setModeHandler(ModeHandler handler) {
        if (modeHandler != null) {
            chats.removeListener(modeHandler);
        }
        modeHandler = handler;
        chats.addListener(handler);
    }

    void removeModeHandler(ModeHandler handler) {
        chats.removeListener(handler);
        if (modeHandler == handler) {
            modeHandler = null;
        }
    }

    List<ChatWrapper> getItems() {
        return chats.getChats();
    }

    /** Ends the search: the mode shows its chats again. */
    void clearItems() {
        if (modeHandler != null) {
            modeHandler.onClear();
        }
    }

    public class Pager {

        /** Hands the mode the loaded chats again. */
        void loadPrevious() {
            if (modeHandler != null) {
                modeHandler.onLoaded(getItems());
            }
        }

        /** Loads the next page of boards; the mode is told when it came in. */
        void loadNext() {
            userBinderManager.syncBinders(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    onPageLoaded();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    onPageLoaded();
                }
            });
        }

        private void onPageLoaded() {
            if (modeHandler != null) {
                modeHandler.onPageLoaded();
            }
        }

        /** The search's lists are whole, so a further page of title matches is empty. */
        void loadMoreTitleMatches() {
            if (modeHandler != null) {
                modeHandler.onTitleMatches(new ArrayList<>(), false);
            }
        }

        /** Likewise for the member matches. */
        void loadMoreMemberMatches() {
            if (modeHandler != null) {
                modeHandler.onMemberMatches(new ArrayList<>(), false);
            }
        }

        /**
         * Searches the chats: those whose title holds the keyword, then the others with members
         * whose name holds it (each with the members it matched). Both lists are whole, so no
         * more pages remain.
         */
        void search(String keyword, boolean searchMode) {
            if (modeHandler == null) {
                return;
            }
            String key = keyword.toLowerCase(Locale.getDefault());
            List<ChatWrapper> titleMatched = new ArrayList<>();
            List<ChatWrapper> memberMatched = new ArrayList<>();
            for (ChatWrapper chat : getItems()) {
                String title = BinderUtil.getChatTitle(chat.getBinder());
                if (!TextUtils.isEmpty(title) && title.toLowerCase(Locale.getDefault()).contains(key)) {
                    titleMatched.add(chat);
                    continue;
                }
                List<BoardCollaborator> members = new ArrayList<>();
                for (BoardCollaborator member : chat.getBinder().getMembers()) {
                    String name = member.getDisplayName();
                    if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(key)) {
                        members.add(member);
                    }
                }
                if (!members.isEmpty()) {
                    chat.reset(members);
                    memberMatched.add(chat);
                }
            }
            modeHandler.onSearch(keyword, titleMatched, memberMatched);
        }
    }
}
