package app.binder.presenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model.Payload;

/**
 * Hands the open binder's events from the event bus to the presenter in PresenterRegistry: a
 * member chosen in the chat (198) and a refreshed batch of feeds (218).
 */
public final class BinderPresenterRegistry {

    private static final BinderPresenterRegistry INSTANCE = new BinderPresenterRegistry();

    private BinderPresenterRegistry() {
    }

    public static synchronized void register() {
        if (!EventBus.getDefault().isRegistered(INSTANCE)) {
            EventBus.getDefault().register(INSTANCE);
        }
    }

    public static synchronized void unregister() {
        if (EventBus.getDefault().isRegistered(INSTANCE)) {
            EventBus.getDefault().unregister(INSTANCE);
        }
    }

    @Subscribe
    public void onEvent(Payload payload) {
        AccountEvent presenter = PresenterRegistry.get();
        if (presenter == null) {
            return;
        }
        switch (payload.getCode()) {
            case 198:
                presenter.onChatRequested(payload);
                break;
            case 218:
                presenter.onFeedsRefreshed(payload);
                break;
        }
    }
}
