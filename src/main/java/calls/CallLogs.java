package calls;

import app.interactor.MyProfileInteractorImpl;
import app.model2.CallLog;
import call.Call;

/**
 * Turns a call into the call log record that the call log interactor updates: the record of the
 * call's id, owned by the signed-in user.
 */
public final class CallLogs {

    private CallLogs() {
    }

    public static CallLog toCallLog(Call call) {
        CallLog log = new CallLog();
        log.setId(call.getCallId());
        log.setObjectId(MyProfileInteractorImpl.getInstance().getCurrentUser().getObjectId());
        return log;
    }
}
