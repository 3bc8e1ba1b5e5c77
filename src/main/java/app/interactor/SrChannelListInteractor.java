package app.interactor;

import java.util.List;

import app.model2.BinderEntity;

/**
 * Loads the service-request channels of a group.
 */
public interface SrChannelListInteractor {
    void fetchMembers(String streamId, ResultCallback<List<BinderEntity>> callback);
}
