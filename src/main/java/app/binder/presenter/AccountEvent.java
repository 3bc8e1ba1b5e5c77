package app.binder.presenter;

import app.model.Payload;

/**
 * The events of an open binder that its presenter hears beside the board's flow changes: title,
 * note, files, notification setting, to-dos, counts, feeds, chat requests and other binder events,
 * each with its payload.
 */
public interface AccountEvent {

    void onBinderTitleChanged(Payload payload);

    void onBinderNoteChanged(Payload payload);

    void onBinderFilesChanged(Payload payload);

    void onBinderNotificationChanged(Payload payload);

    void onBinderEvent(Payload payload);

    void onTodoChanged(Payload payload);

    void onBinderCountChanged(Payload payload);

    void onChatRequested(Payload payload);

    void onFeedsRefreshed(Payload payload);
}
