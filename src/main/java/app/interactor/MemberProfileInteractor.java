package app.interactor;

import java.util.List;

import app.model2.User;
import app.model2.UserBinder;
import app.network.SdkClient;

/**
 * init() must run before fetchSharedBinders, because the implementation dereferences the stored
 * client and user.
 */
public interface MemberProfileInteractor {

    void init(SdkClient sdkClient, User user);

    void fetchSharedBinders(ResultCallback<List<UserBinder>> callback);

    void clear();
}
