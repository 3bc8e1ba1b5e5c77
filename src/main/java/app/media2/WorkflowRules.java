package app.media2;

import app.interactor.MyProfileInteractorImpl;

/**
 * Rules that let a user past the per-item checks of MediaUtils.
 */
public class WorkflowRules {

    /**
     * True when the current user is an internal user, who may preview any signature file, as
     * internal users may download any file in MediaUtils.isDownloadAllowed.
     */
    public static boolean isPreviewAllowed() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();
    }

    /** What each actor of the binder has to do, keyed by user, group or role placeholder. */
    public static java.util.Map<String, ActionEntry> buildActionMap(app.model2.Board binder) {
        return BinderActionUtil.buildActionMap(binder);
    }
}
