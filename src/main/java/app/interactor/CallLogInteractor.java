/*
 * Declares how call logs are fetched, and how a call's status is sent back, optionally with a
 * session key and a board id.
 */
package app.interactor;

import java.util.List;

import app.model2.CallLog;

public interface CallLogInteractor
{
    void subscribeCallLogs(ResultCallback<List<CallLog>> callback);

    void updateCallLog(CallLog log, int callStatus, ResultCallback<Void> callback);
    void updateCallLogDetails(CallLog log, int callStatus, String sessionKey, String boardId, ResultCallback<Void> callback);
}
