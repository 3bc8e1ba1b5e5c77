/*
 * Meet session operations that report asynchronously through ResultCallback, plus a synchronous
 * validity check on a session code. createMeet and joinMeet take the same shape of arguments:
 * session code, otp, an int and two id lists.
 */
package app.resource.listener;

import java.util.List;

import app.interactor.ResultCallback;

public interface MeetCallbacks {
    void createMeet(String sessionCode, String otp, int resource, List<String> cIds, List<String> midList, ResultCallback<Void> resultCallback);

    void joinMeet(String sessionCode, String otp, int folderId, List<String> cIds, List<String> midList, ResultCallback<Void> resultCallback);

    void fetchSession(String sessionCode, String cId, ResultCallback<String> resultCallback);

    void updatePermission(String cId, int permission, ResultCallback<Void> resultCallback);

    boolean isValid(String sessionCode);
}
