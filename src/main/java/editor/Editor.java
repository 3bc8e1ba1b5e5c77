package editor;

import app.model2.Submission;

/**
 * The page editor's shared state: the edit mode the page view checks (0 is none; the page view
 * also tells 1, 2, 3 and 4 apart), the board and submission being edited, and the draw colours.
 * The page view resets it when it leaves a page.
 */
public final class Editor {

    private static final Editor INSTANCE = new Editor();

    private int mode;
    private Integer backgroundColor;
    private String boardId;
    private Submission submission;
    private Submission activeSubmission;
    private Object submissionPage;
    private boolean signMode;
    private boolean quickSign;
    private int drawColor;

    private Editor() {
    }

    public static Editor getInstance() {
        return INSTANCE;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    public Object getSubmissionPage() {
        return submissionPage;
    }

    public void setSubmissionPage(Object submissionPage) {
        this.submissionPage = submissionPage;
    }

    public boolean isSignMode() {
        return signMode;
    }

    public void setSignMode(boolean signMode) {
        this.signMode = signMode;
    }

    public boolean isQuickSign() {
        return quickSign;
    }

    public void setQuickSign(boolean quickSign) {
        this.quickSign = quickSign;
    }

    public Submission getActiveSubmission() {
        return activeSubmission;
    }

    public void setActiveSubmission(Submission activeSubmission) {
        this.activeSubmission = activeSubmission;
    }

    public int getDrawColor() {
        return drawColor;
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
    }
}
