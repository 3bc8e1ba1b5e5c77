package timeline;

import app.model2.UserBinder;
import app.timeline.TimelineFilterData;

import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetItem;

/**
 * The timeline's presenter: the chat list in its mode (100 all, 150 important, 200 scheduled,
 * 300 virtual meets, 400 live meets) under a filter and a search, and the meet section's actions.
 */
public interface TimelineContract {
    void attachView(TimelineView view);

    /** Drops the view; the data stays until onDestroy. */
    void detachView();

    void onDestroy();

    void release();

    void setVisible(boolean isVisible);

    int getMode();

    void setMode(int newMode);

    TimelineFilterData getFilter();

    void setFilter(TimelineFilterData filter);

    void search(String key, boolean loadMore);

    void loadNext();

    void loadPrevious();

    /** The next page of the chats whose title matched the search. */
    void loadMoreChatResults();

    /** The next page of the chats whose members matched the search. */
    void loadMoreMemberResults();

    void forceRefresh();

    void markAsRead(ChatWrapper chat);

    void joinMeet(UserBinder meet);

    void startScheduledMeet(UserBinder meet);

    void startMeet(MeetItem item);

    void acceptMeet(MeetItem item);

    void declineMeet(MeetItem item);

    void hideMeet(MeetItem item);

    void remindLater(MeetItem item, long later);

    /** Shares the chat through the system's share sheet. */
    void shareChatNow(ChatWrapper chat);
}
