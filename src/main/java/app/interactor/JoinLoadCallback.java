/*
 * Finishes a join for a meeting owner once the meeting board has loaded. Both outcomes put
 * auto_recording on the pending join request, send it through sendJoinRequest and release the
 * board flow. The load result itself is never read: success copies the board's auto_recording
 * property, and failure sends false.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.workflow.MeetLoadResult;

class JoinLoadCallback implements ResultCallback<MeetLoadResult> {
    final JoinQueryCallback queryCallback;
    final BoardFlowApi boardFlow;
    JoinLoadCallback(JoinQueryCallback queryCallback, BoardFlowApi boardFlow) {
        this.queryCallback = queryCallback;
        this.boardFlow = boardFlow;
    }
    @Override
    public void onSuccess(MeetLoadResult result) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        if (boardFlow != null) {
            queryCallback.request.put("auto_recording", boardFlow.getBoardInfo().getBooleanProperty("auto_recording"));
            queryCallback.outer.sendJoinRequest(queryCallback.request, queryCallback.callback);
            boardFlow.release();
        }
    }

    @Override
    public void onError2(int errorCode, String reason) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, reason);
        // A failed load still joins, so the load only decides this flag.
        queryCallback.request.put("auto_recording", Boolean.FALSE);
        queryCallback.outer.sendJoinRequest(queryCallback.request, queryCallback.callback);
        if (boardFlow != null) {
            boardFlow.release();
        }
    }
}
