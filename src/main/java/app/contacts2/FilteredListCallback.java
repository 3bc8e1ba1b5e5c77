/*
 * Finishes a keyword search that was not filtered locally: flow members whose fallback name
 * contains the search text are appended to the search page. The combined list then goes to the
 * presenter's onSearchResultsLoaded with the saved cursor and paging flag.
 */
package app.contacts2;

import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.model2.GroupMember;
import app.model2.User;
import app.text.StringUtils;

import java.util.List;

class FilteredListCallback implements ResultCallback<List<GroupMember>> {
    final KeywordSearchCallback searchCallback;
    /**
     * Declared as a raw List so GroupMember objects can be appended to a list of users.
     */
    final List users;
    final long sequence;
    final boolean hasNext;

    FilteredListCallback(KeywordSearchCallback searchCallback, List<User> items, long nextStartSequence, boolean hasMore) {
        this.searchCallback = searchCallback;
        this.users = items;
        this.sequence = nextStartSequence;
        this.hasNext = hasMore;
    }

    @Override
    public void onSuccess(List<GroupMember> members) {
        for (GroupMember e : members) {
            if (StringUtils.contains(DisplayNames.fallbackName(e), searchCallback.searchText)) {
                users.add(e);
            }
        }
        searchCallback.presenter.onSearchResultsLoaded(users, sequence, hasNext,
                searchCallback.searchText, searchCallback.fullScan);
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        // On failure the page is still delivered, just without any flow members.
        searchCallback.presenter.onSearchResultsLoaded(users, sequence, hasNext,
                searchCallback.searchText, searchCallback.fullScan);
    }
}
