package app.sign;

import android.graphics.RectF;

import app.model2.Entity;
import app.model2.Submission;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the e-sign session that the shapes and the pager read: the event mode
 * (1 member, 2 navigator, 3 saved), the clip rect, the current and the navigator entity, and the
 * submissions the pager pushes in, keyed by their item id.
 */
public class SignatureContext {
    private static SignatureContext instance;

    private int eventMode;
    private RectF clipRect;
    private Entity currentEntity;
    private Entity navigatorEntity;
    private final Map<String, Submission> submissions = new HashMap<>();

    public static synchronized SignatureContext getInstance() {
        if (instance == null) {
            instance = new SignatureContext();
        }
        return instance;
    }

    public int getEventMode() {
        return eventMode;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    public Entity getCurrentEntity() {
        return currentEntity;
    }

    public Entity getNavigatorEntity() {
        return navigatorEntity;
    }

    public synchronized Submission findSubmission(String uniqueId) {
        return uniqueId == null ? null : submissions.get(uniqueId);
    }

    public synchronized void updateSubmission(Submission submission) {
        if (submission != null && submission.getId() != null) {
            submissions.put(submission.getId(), submission);
        }
    }
}
