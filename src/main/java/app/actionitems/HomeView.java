package app.actionitems;

/**
 * The presenter of the chat search screen: keeps the user's chats for the view and runs paged
 * searches over them.
 */
public interface HomeView {

    void start(Void param);

    void stop();

    void attachView(BinderListView view);

    void detachView();

    /** Whether only archived chats are kept (else only the others). */
    void setRefreshing(boolean archived);

    /** Searches for the query; refresh asks for the next page of the same query. */
    void showAlert(String query, Boolean refresh);

    /** Shows the query's results again from what is held, with no new request. */
    void showToast(String query);

    /** The screen's name for showToast. */
    default void refreshSearch(String query) {
        showToast(query);
    }
}
