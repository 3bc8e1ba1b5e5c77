/*
 * Static helpers that load and update a UserBinder through a binder interactor newly created by
 * InteractorFactory for each call. fetchUser passes the model through on success. On error it
 * replaces the interactor's code and message with ErrorMapper's mapped code and its fixed text.
 * updateUser hands its callback straight to setEnabledTime, so errors from that call arrive
 * unmapped.
 */
package app.core;

import app.callback.BooleanCallback;

import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;

import app.model2.UserBinder;

public class UserFetcher {
    public static void fetchUser(String uniqueID, final BooleanCallback<UserBinder> callback) {
        ChatLifecycle interactor = InteractorFactory.getInstance().createBinderInteractor();
        interactor.queryMeet(uniqueID, new ResultCallback<UserBinder>() {

            @Override
            public void onSuccess(UserBinder model) {
                callback.onSuccess(model);
            }

            @Override
            public void onError2(int errorCode, String message) {
                int showErrorCode = ErrorMapper.mapErrorCode(errorCode);
                message = ErrorMapper.getErrorMessage(showErrorCode);
                callback.onError(showErrorCode, message);
            }
        });
    }

    public static void updateUser(UserBinder userBinder, long updateTime, final ResultCallback<Void> callback) {
        ChatLifecycle interactor = InteractorFactory.getInstance().createBinderInteractor();
        interactor.setEnabledTime(userBinder, updateTime, callback);
    }
}
