/*
 * Declares typed reads of capability values by role and key, and fetches of the user's own
 * capabilities or those of a session owner.
 */
package app.interactor;

import java.util.List;

public interface UserCapInteractor {
    long getLong(int role, String key, long value);
    List<String> getStringList(int role, String key);

    void fetchUserCap(ResultCallback<Void> callback);

    void fetchSessionOwnerCap(String sessionKey, String password, boolean local, ResultCallback<Void> callback);
    void fetchSessionOwnerCapByKey(String sessionKey, ResultCallback<Void> callback);
}
