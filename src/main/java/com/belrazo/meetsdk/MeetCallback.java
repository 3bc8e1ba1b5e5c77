package com.belrazo.meetsdk;

/**
 * The result of an asynchronous meet call: the value on completion, or the meet error.
 */
public interface MeetCallback<T> {

    void onCompleted(T result);

    void onFailed(MeetError error);
}
