package message;

import app.interactor.ResultCallback;

/** Posts messages into an open chat; the callback, where given, hears the result. */
public interface MessageSender {

    void send(ResultCallback<Void> callback, TextMessage message);
}
