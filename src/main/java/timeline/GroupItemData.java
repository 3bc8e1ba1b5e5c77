package timeline;

import com.belrazo.mepsdk.timeline.ChatWrapper;

import java.util.List;

/**
 * One group of the grouped modes: its name, its chats, whether the search is still loading, and
 * the token of its next page.
 */
public class GroupItemData {

    private final String name;
    private final List<ChatWrapper> chats;
    private final boolean loading;
    private String pageToken;

    public GroupItemData(String name, List<ChatWrapper> chats, boolean loading) {
        this.name = name;
        this.chats = chats;
        this.loading = loading;
    }

    public String getName() {
        return name;
    }

    public List<ChatWrapper> getChats() {
        return chats;
    }

    public boolean isLoading() {
        return loading;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }
}
