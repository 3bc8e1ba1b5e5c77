package timeline;

import app.timeline.TimelineFilterData;

import java.util.Map;

/**
 * The groups of a grouped mode, in display order, by key. Data published with no change flags is
 * a full reload.
 */
public class GroupModeData extends TimelineState {

    private final Map<String, ? extends GroupItemData> groups;

    public GroupModeData(TimelineFilterData filter, String key, ChangeFlags flags, Map<String, ? extends GroupItemData> groups) {
        super(filter, key, flags);
        this.groups = groups;
    }

    @SuppressWarnings("unchecked")
    public Map<String, GroupItemData> getGroups() {
        return (Map<String, GroupItemData>) groups;
    }

    public boolean isFullReload() {
        return getFlags() == 0;
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }
}
