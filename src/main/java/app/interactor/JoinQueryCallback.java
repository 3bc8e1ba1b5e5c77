/*
 * Decides how a join goes on once the meeting has been looked up by its key. When the returned
 * binder is owned by the current user, the board is loaded first and JoinLoadCallback sends the
 * join. Otherwise, and on any query error, the join request goes out unchanged.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.model2.UserBinder;
import protocol.Request;

class JoinQueryCallback implements ResultCallback<UserBinder> {
    final LiveSessionInteractorImpl outer;
    final Request request;
    final ResultCallback callback;
    JoinQueryCallback(LiveSessionInteractorImpl outer, Request req, ResultCallback callback) {
        this.outer = outer;
        this.request = req;
        this.callback = callback;
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        // A null binder takes the plain join path; queryMeet gives null when a success response
        // carries no data.
        if (binder != null && binder.isOwner()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");
            BoardCreator boardFlow = new BoardCreator();
            boardFlow.setCallback(null);
            boardFlow.joinBoardByUserBinder(binder, new JoinLoadCallback(this, boardFlow));
        } else {
            outer.sendJoinRequest(request, callback);
        }
    }

    @Override
    public void onError2(int errorCode, String reason) {
        Log.w(LiveSessionInteractorImpl.TAG, "queryMeet onError, errorCode={}, message={}", errorCode, reason);
        outer.sendJoinRequest(request, callback);
    }
}
