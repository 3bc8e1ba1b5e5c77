package timeline;

import app.timeline.TimelineFilterData;

/**
 * What a mode of the timeline publishes: its data under the filter and the search keyword, and
 * the change flags at the time.
 */
public abstract class TimelineState {

    private final TimelineFilterData filter;
    private final String key;
    private final int flags;

    protected TimelineState(TimelineFilterData filter, String key, ChangeFlags flags) {
        this.filter = filter;
        this.key = key == null ? "" : key;
        this.flags = flags.getFlags();
    }

    public TimelineFilterData getFilter() {
        return filter;
    }

    /** The search keyword, empty without a search. */
    public String getKey() {
        return key;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isSearch() {
        return !key.isEmpty();
    }

    public boolean isFiltered() {
        return filter != null && !filter.isDefault();
    }

    public abstract boolean isEmpty();
}
