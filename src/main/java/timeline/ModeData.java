package timeline;

import app.timeline.TimelineFilterData;

import com.belrazo.mepsdk.timeline.ChatWrapper;

import java.util.List;

/**
 * A flat list of chats; in a search, the chats whose title matches and those whose members match,
 * each with whether more pages remain. loadMore marks a further page of the same search.
 */
public class ModeData extends TimelineState {

    private final List<ChatWrapper> chats;
    private final boolean moreChats;
    private final List<ChatWrapper> members;
    private final boolean moreMembers;
    private final boolean loadMore;

    public ModeData(TimelineFilterData filter, String key, ChangeFlags flags, List<ChatWrapper> chats,
                    boolean moreChats, List<ChatWrapper> members, boolean moreMembers, boolean loadMore) {
        super(filter, key, flags);
        this.chats = chats;
        this.moreChats = moreChats;
        this.members = members;
        this.moreMembers = moreMembers;
        this.loadMore = loadMore;
    }

    public List<ChatWrapper> getChats() {
        return chats;
    }

    public List<ChatWrapper> getMembers() {
        return members;
    }

    public boolean hasMoreChats() {
        return moreChats;
    }

    public boolean hasMoreMembers() {
        return moreMembers;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    @Override
    public boolean isEmpty() {
        return chats.isEmpty() && members.isEmpty();
    }
}
