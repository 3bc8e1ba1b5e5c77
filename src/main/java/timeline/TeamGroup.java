package timeline;

import com.belrazo.mepsdk.timeline.ChatWrapper;

import java.util.List;

/** The chats of one team, keyed by the team's id. */
public class TeamGroup extends GroupItemData {

    private final String key;

    public TeamGroup(String name, List<ChatWrapper> chats, boolean loading, String teamId) {
        super(name, chats, loading);
        this.key = teamId;
    }

    public String getKey() {
        return key;
    }
}
