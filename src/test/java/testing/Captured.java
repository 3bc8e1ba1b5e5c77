package testing;

import app.interactor.ResultCallback;

/** Keeps what an interactor hands back (the SDK stand-in answers on the caller's thread). */
public final class Captured<T> implements ResultCallback<T> {
    public T value;
    public Integer errorCode;

    @Override
    public void onSuccess(T result) {
        value = result;
    }

    @Override
    public void onError2(int code, String message) {
        errorCode = code;
    }
}
