package editor;

import app.model2.Submission;

/**
 * The page editor's shared state: the edit mode (0 is none; the page view tells 1, 2, 3 and 4
 * apart, and reads it wherever it asks for the editor's, session's or page's mode), the board and
 * submission being edited, and the draw colour. The page view resets it when it leaves a page.
 */
public final class Editor {

    private static final Editor INSTANCE = new Editor();

    private Integer backgroundColor;
    private String boardId;
    private Submission submission;
    private Submission activeSubmission;
    private Object submissionPage;
    private boolean signMode;
    private boolean quickSign;
    private int drawColor;
    private int drawSize;
    private boolean restricted;

    private Editor() {
    }

    public static Editor getInstance() {
        return INSTANCE;
    }

    public int getMode() {
        return signing.SignSession.getInstance().getSignMode();
    }

    public void setMode(int mode) {
        signing.SignSession.getInstance().setSignMode(mode);
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    public void setSubmissionPage(Object submissionPage) {
        this.submissionPage = submissionPage;
    }

    public void setSignMode(boolean signMode) {
        this.signMode = signMode;
    }

    public void setQuickSign(boolean quickSign) {
        this.quickSign = quickSign;
    }

    /** The signee whose fields are being placed on the pages. */
    public Submission getActiveSubmission() {
        return activeSubmission;
    }

    public void setActiveSubmission(Submission activeSubmission) {
        this.activeSubmission = activeSubmission;
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
    }

    /** The colour of the pen that draws on a page. */
    public int getDrawColor() {
        return drawColor;
    }

    /** The stroke width of the pen, as the annotation toolbar's size. */
    public int getDrawSize() {
        return drawSize;
    }

    public void setDrawSize(int drawSize) {
        this.drawSize = drawSize;
    }

    /** A restricted binder's page: the annotation toolbar then shows no handle. */
    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
}
