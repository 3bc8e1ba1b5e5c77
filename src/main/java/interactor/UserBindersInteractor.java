package interactor;

import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.model2.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * The user's binders (ChatLifecycle) as the dashboard names them.
 */
public interface UserBindersInteractor extends ChatLifecycle {

    /** Told of the binders that are created, updated and deleted (ChatLifecycleListener's batches). */
    interface OnUserBindersListener extends ChatLifecycle.ChatLifecycleListener {
        void onUserBindersCreated(List<UserBinder> binders);

        void onUserBindersUpdated(List<UserBinder> binders);

        void onUserBindersDeleted(List<UserBinder> binders);

        @Override
        default void onBindersAdded(List<UserBinder> binders) {
            onUserBindersCreated(binders);
        }

        @Override
        default void onBindersUpdated(List<UserBinder> binders) {
            onUserBindersUpdated(binders);
        }

        @Override
        default void onBindersRemoved(List<UserBinder> binders) {
            onUserBindersDeleted(binders);
        }
    }

    /** The user's binders (subscribe). */
    default void queryBinders(boolean refresh, ResultCallback<Collection<UserBinder>> callback) {
        subscribe(refresh, callback);
    }
}
