package app.sign;

import android.graphics.RectF;

import app.model2.Entity;
import app.model2.Submission;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the e-sign session that the shapes and the pager read: the event mode
 * (the sign stage, which the page view also reads as its editor's and sign session's mode), the clip rect, the current and the navigator entity, and the
 * submissions the pager pushes in, keyed by their item id; also the paths of the user's stored
 * signature and initials images, and whether the signer is anonymous.
 */
public class SignatureContext {
    private static SignatureContext instance;

    private int eventMode;
    private RectF clipRect;
    private Entity currentEntity;
    private Entity navigatorEntity;
    private final Map<String, Submission> submissions = new HashMap<>();
    private String signaturePath;
    private String initialsPath;
    private boolean anonymous;
    /** The signee whose elements are being placed, and the colour they are drawn in. */
    private Submission currentSignee;
    private int signColor;
    /** Set when the e-sign document's fields or details changed, to be saved with it (an edited sent document's Send then saves its copy back). */
    private boolean pendingSignature;
    /** The signature being uploaded: an image's path or the typed text. */
    private String currentSignature;
    /** Nothing sets it yet, so the signature dialog uploads the initials it saves. */
    private boolean syncedToServer;

    public static synchronized SignatureContext getInstance() {
        if (instance == null) {
            instance = new SignatureContext();
        }
        return instance;
    }

    public int getEventMode() {
        return eventMode;
    }

    public void setEventMode(int eventMode) {
        this.eventMode = eventMode;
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

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String path) {
        signaturePath = path;
    }

    /** Keeps the path of the saved signature image, null to clear it. */
    public void updateSignatureFile(String path) {
        signaturePath = path;
    }

    public String getInitialsPath() {
        return initialsPath;
    }

    /** Keeps the path of the saved initials image, null to clear it. */
    public void updateInitialsFile(String path) {
        initialsPath = path;
    }

    public Submission currentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(Submission signee) {
        currentSignee = signee;
    }

    public int getSignColor() {
        return signColor;
    }

    public void setSignColor(int color) {
        signColor = color;
    }

    public void setCurrentSignature(String signature) {
        currentSignature = signature;
    }

    public String getCurrentSignaturePath() {
        return currentSignature;
    }

    public boolean hasPendingSignature() {
        return pendingSignature;
    }

    public void setPendingSignature(boolean pending) {
        pendingSignature = pending;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }
}
