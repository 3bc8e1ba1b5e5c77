package app.meet;

import app.interactor.MyProfileInteractorImpl;
import app.model2.UserRole;

/**
 * Meet checks against the current user's role.
 */
public final class MeetRoleChecker {

    private MeetRoleChecker() {
    }

    private static UserRole role() {
        return MyProfileInteractorImpl.getInstance().getFlowSettings();
    }

    /**
     * Whether the user may send messages, voice input included.
     */
    public static boolean isEligible() {
        UserRole role = role();
        return role != null && role.canSendMessage();
    }

    /**
     * Whether the user may start a meet.
     */
    public static boolean isMeetAllowed() {
        UserRole role = role();
        return role != null && role.canStartMeet();
    }

    /**
     * Whether the role may download files, whatever the binder's media settings say.
     */
    public static boolean isPrivileged() {
        UserRole role = role();
        return role != null && role.canDownloadFile();
    }

    /**
     * Whether an attendee may turn the camera on.
     */
    public static boolean isAttendeeVideoAllowed() {
        UserRole role = role();
        return role != null && role.canTurnOnCamera();
    }

    public static boolean isGuestVideoAllowed() {
        return isAttendeeVideoAllowed();
    }

    public static boolean isFilePresenterAllowed() {
        UserRole role = role();
        return role != null && role.canShareFile();
    }

    public static boolean isShareAllowed() {
        UserRole role = role();
        return role != null && role.canShareScreen();
    }

    /** Whether the role may download files (the chat's save button). */
    public static boolean isAllowed() {
        return isPrivileged();
    }

    /** Whether the role may both send messages and add files (the chat's attachment options). */
    public static boolean isFullyAllowed() {
        return isChatAllowed() && isUploadAllowed();
    }

    public static boolean isChatAllowed() {
        UserRole role = role();
        return role != null && role.canSendMessage();
    }

    public static boolean isInviteAllowed() {
        UserRole role = role();
        return role != null && role.canInviteFromContact();
    }

    /** Whether the user may add files. */
    public static boolean isUploadAllowed() {
        UserRole role = role();
        return role != null && role.canAddFile();
    }

    /** The upload limits of the user's role. */
    public static UploadConfig getUploadConfig() {
        return new UploadConfig();
    }

    /** The largest upload, in bytes, as the user's capabilities give it. */
    public static final class UploadConfig {
        public int getMaxFileSize() {
            return (int) app.interactor.UserCapInteractorImpl.getInstance().getLong(1, "client_max_body_size", 0L);
        }
    }

    private static app.model2.Group2 group() {
        return app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
    }

    /** Whether a host may unmute the other participants. */
    public static boolean hostCanUnmuteOthers() {
        return group().isHostUnmuteOthersEnabled();
    }

    /** Whether a presenter may unmute the other participants. */
    public static boolean presenterCanUnmuteOthers() {
        return group().isPresenterUnmuteOthersEnabled();
    }

    /** Whether a muted attendee may unmute themself. */
    public static boolean canUnmuteSelf() {
        return group().isSelfUnmuteEnabled();
    }

    /** Whether a meet's audio may be joined over VoIP. */
    public static boolean isVoipEnabled() {
        return group().isMeetAudioShown();
    }

    /** Whether a meet's audio may be joined by telephone (dial-in). */
    public static boolean isTelephonyEnabled() {
        return group().isMeetTelephonyShown();
    }

    /** Whether attendees may invite others to the meet. */
    public static boolean attendeeCanInvite() {
        return group().isAttendeeInviteEnabled();
    }

    /** Whether a personal cover (with presence) is shown: presence is on, as the member lists read it. */
    public static boolean isSupported() {
        return app.res.FeatureFlags.isPresenceEnabled();
    }

    /** Whether the current user has a role at all. */
    public static boolean hasMeetRole() {
        return role() != null;
    }

    /** Whether the current user's role allows the verified badge: the user has a role. */
    public static boolean isRoleAllowed() {
        return hasMeetRole();
    }
}
