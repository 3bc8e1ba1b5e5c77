package app.chat.ui;

import app.model2.UserBinder;

import java.util.List;

/**
 * Shows the requests of the selected tab with the counts of the open and the closed ones.
 */
public interface SearchResultView {

    void showRequests(List<UserBinder> items, int undoneCount, int completedCount);
}
