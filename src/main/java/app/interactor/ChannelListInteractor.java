package app.interactor;

import java.util.List;

import app.model2.BinderEntity;

/**
 * setGroup must be called before retrieveChannels or subscribe. Otherwise the implementation
 * fails them with error 400.
 */
public interface ChannelListInteractor {
    interface ChannelListListener {
        void onChannelsDeleted(List<BinderEntity> channels);
        void onChannelsAdded(List<BinderEntity> channels);
        void onChannelsUpdated(List<BinderEntity> channels);
    }

    /**
     * Replaces both the group and the listener. It does not resubscribe on its own.
     */
    void setGroup(String group, ChannelListListener listener);

    void reset();

    void retrieveChannels(ResultCallback<List<BinderEntity>> callback);

    void subscribe(ResultCallback<List<BinderEntity>> callback);
}
