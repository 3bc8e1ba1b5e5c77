package signing;

import app.model2.Submission;

/**
 * The signing session the page view drives: its state, which is its sign mode (0 when idle; the
 * page view tells 1 to 4 apart; one value with the session's event mode and the editor's mode), the current signee and the signee name shown when the signee has none,
 * and whether signing completed or runs inside a sign flow.
 */
public final class SignSession {

    private static final SignSession INSTANCE = new SignSession();

    private Submission currentSignee;
    private String signeeName;
    private boolean signCompleted;
    private boolean inSignFlow;

    private SignSession() {
    }

    public static SignSession getInstance() {
        return INSTANCE;
    }

    /** The sign stage, which the e-sign session (AppContext.getSession()) keeps as its event mode. */
    public int getState() {
        return app.interactor.AppContext.getSession().getEventMode();
    }

    public int getSignMode() {
        return getState();
    }

    public void setSignMode(int signMode) {
        app.interactor.AppContext.getSession().setEventMode(signMode);
    }

    public Submission getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(Submission currentSignee) {
        this.currentSignee = currentSignee;
    }

    public String getSigneeName() {
        return signeeName;
    }

    public boolean isSignCompleted() {
        return signCompleted;
    }

    public void setSignCompleted(boolean signCompleted) {
        this.signCompleted = signCompleted;
    }

    public boolean isInSignFlow() {
        return inSignFlow;
    }

    public void setInSignFlow(boolean inSignFlow) {
        this.inSignFlow = inSignFlow;
    }

    /** The user acting in a team binder's sign session; null until set. */
    private String activeUserId;

    public String getActiveUser() {
        return activeUserId;
    }

    public void setActiveUser(String userId) {
        this.activeUserId = userId;
    }
}
