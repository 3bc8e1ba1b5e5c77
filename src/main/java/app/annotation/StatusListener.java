package app.annotation;

import java.util.List;

import app.model2.KeyValue;

/**
 * Told when a binder's status values change (FilesPresenter).
 */
public interface StatusListener {

    void onBinderStatusChanged(List<KeyValue> statusList);

    void onSocialStatusUpdated(List<KeyValue> statusList);

    void onSuspendedStatusChanged(List<KeyValue> statusList);
}
