/*
 * Presenter contract for the binder list screen: loading, paging, searching and forwarding
 * binders, with lifecycle hooks that delegate to the Presenter methods initialize, cleanup and
 * detachView.
 */
package app.binder;

import app.page.Presenter;

import app.interactor.ResultCallback;

import app.model2.UserBinder;

import android.os.Bundle;

import java.util.List;

public interface BinderListPresenter extends Presenter<BinderListView, Void> {
    /** The screens' names for initialize, cleanup and detachView. */
    default void onInitialize(Void data) {
        initialize(data);
    }

    default void onDestroy() {
        cleanup();
    }

    default void onDetach() {
        detachView();
    }

    void clearSearch();

    void fetchBinders(ResultCallback<List<UserBinder>> listResultCallback);

    void forwardBinder(UserBinder userBinder, Bundle bundle);

    /**
     * Starts the binder load; SelectBinderFragment calls it from onViewCreated with its argument
     * flags and action id.
     */
    void loadBinders(boolean showCurrentBinder, String sourceBoardId, boolean showFlowConversation, int actionId);

    void loadMore();

    void search(String keyword, boolean loadMore);
}
