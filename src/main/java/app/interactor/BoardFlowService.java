package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.Entity;
import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.CurrentUser;
import app.model2.UserBinder;
import app.model2.UserRole;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Flow operations for one board. Most results arrive through a ResultCallback rather than a return
 * value, so callers must not read state that an operation changes until its callback has run.
 */
public interface BoardFlowService {

    /**
     * This returns an int and also reports through the callback, so the immediate value and the
     * later result are two separate channels.
     */
    int countFlows(ResultCallback<Void> callback);

    void copyFlowTo(MxTag flow, ResultCallback<Void> callback);

    void createFlow(String boardId, String name, String desc, String color, String annotation, String footer, ResultCallback<Void> callback);

    void deleteFlow(String flowId, ResultCallback<Void> callback);

    void fetchFlowUrl(String flowId, ResultCallback<String> callback);

    void addActivityListener(Entity.Callback callback);

    void addFlowCallback(FlowCallback callback);

    void addFlowListener(FlowListener listener);

    void addFlowStateListener(FlowStateListener listener);

    void archiveFlow(String flowId, ResultCallback<Void> callback);

    void clearCache();

    String getBoardId();

    void loadFlowMembers(ResultCallback<List<GroupMember>> callback);

    String getFlowDescription();

    MxTag getFlowById(String id);

    FlowLoadState getFlowStatus();

    void loadFlowCover(ResultCallback<String> callback);

    CurrentUser getCurrentUser();

    /** Hands the callback whether the user's role may subscribe (AclManager.canSubscribe). */
    default void queryCanSubscribeFeatures(kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback) {
        callback.invoke(app.binder2.MepCoreManager.getInstance().getNotificationManager().canSubscribe());
    }

    /** The current user as member of the org, whose settings tell the org's kind (isEnterprise). */
    default CurrentUser getOrgInfo() {
        return getCurrentUser();
    }

    /** The profile settings, which the current user's object holds. */
    default CurrentUser getSettings() {
        return getCurrentUser();
    }

    /** The signed-in user: the current user. */
    default CurrentUser getUser() {
        return getCurrentUser();
    }

    /** The signed-in user whose settings a session check reads: the current user. */
    default CurrentUser getSession() {
        return getCurrentUser();
    }

    /** The signed-in user, as a screen that lists them among others reads it: the current user. */
    default CurrentUser getCurrentMember() {
        return getCurrentUser();
    }

    void setFlowOwner(String flowId, String ownerId, ResultCallback<Void> callback);

    List<MxTag> getFlows();

    FlowUpgradeState getLoadState();

    void getFlowLink(ResultCallback<String> callback);

    void moveFlow(String flowId, String boardId, ResultCallback<Void> callback);

    void moveFlowTo(MxTag flow, String boardId, ResultCallback<Void> callback);

    void clearFlow(String password, ResultCallback<Void> callback);

    void clearUserInitials(ResultCallback<Void> callback);

    boolean isLoaded();

    void clearUserSignature(ResultCallback<Void> callback);

    void loadFlowDetail(String id, ResultCallback<Group2> callback);

    void removeActivityListener(Entity.Callback callback);

    void removeFlow(String flowId);

    void removeFlowCallback(FlowCallback callback);

    void removeFlowListener(FlowListener listener);

    void removeFlowStateListener(FlowStateListener listener);

    void release();

    void reorderFlow(String flowId, ResultCallback<Void> callback);

    /**
     * This has the same shape as countFlows: an immediate int plus a callback for the outcome.
     */
    int syncFlow(ResultCallback<Void> callback);

    void getFlowThumbnail(String flowId, ResultCallback<String> callback);

    void setFlowName(String name, ResultCallback<Void> callback);

    void renameFlow(String flowId, String name, ResultCallback<Void> callback);

    void renameFlowOwner(String flowId, String name, ResultCallback<Void> callback);

    void loadFlowSettings(String flowId, ResultCallback<Board> callback);

    void sendFlowJson(JSONObject json, ResultCallback<Void> callback);

    void setFlowPriority(String flowId, int priority, ResultCallback<Void> callback);

    void setFlowSettings(Board settings);

    void setFlowSort(int sort, ResultCallback<Void> callback);

    void observeFlowState(Function1<Boolean, Unit> listener);

    /** Asks the same question as observeFlowState before a screen opens; the listener gets the answer. */
    default void checkAccess(Function1<Boolean, Unit> listener) {
        observeFlowState(listener);
    }

    /** The app-wide handler of the flows that the navigator hands on; null until the host sets one. */
    NavigationCallback getNavigationCallback();

    void setNavigationCallback(NavigationCallback callback);

    /** Opens what a flow bundle names (Navigator.NavigationCallback is one). */
    interface NavigationCallback {
        void navigate(android.content.Context context, android.os.Bundle args);
    }

    void setNotificationsEnabled(boolean enabled, ResultCallback<Void> callback);

    void setUpdating(boolean updating);

    void updateFlow(String id, String name, String desc, String color, String annotation, String footer, ResultCallback<Void> callback);

    void updateFlowDetails(String id, String name, String annotation, ResultCallback<Void> callback);

    void loadFlowCount(ResultCallback<String> callback);

    /**
     * Returns a boxed Boolean, so callers must allow for null before unboxing. isBookmarked
     * returns a primitive and cannot be null.
     */
    Boolean getBookmarkValue();

    boolean isBookmarked();

    String getFlowTitle();

    boolean isReadOnly();

    void setFlowMember(String initials, String initialsUrl, ResultCallback<Void> callback);


    String getFlowOwnerId();

    String getFlowId();

    JSONObject toJson();

    UserRole getFlowSettings();

    String getFlowName();

    void release2();

    int getFlowCount();

    int getUnreadCount();

    boolean isDeleted();

    boolean isSubscribed();

    /** The settings screen is closing; nothing is held open for it. */
    default void onSettingsClosed() {
    }

    /** The signed-in user is a member of the org (not a client). */
    default boolean isInternal() {
        return getCurrentUser().isInternalUser();
    }

    UserBinder getFlowType();

    interface FlowListener {
        void onFlowAdded(MxTag flow);
        void onFlowChanged(MxTag flow);
        void onFlowRemoved(MxTag flow);
    }

    /**
     * Separate from FlowLoadState. getLoadState returns this type, while getFlowStatus returns
     * FlowLoadState.
     */
    enum FlowUpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    interface FlowCallback {
        void onAlert(UserRole alert);
    }

    /**
     * Every method is an empty no-op, so a listener can extend this and override only the
     * callbacks it needs. Adding a method to FlowStateListener also needs a no-op added here, or
     * this class stops compiling.
     */
    class FlowStateAdapter implements FlowStateListener {
        @Override
        public void onFlowLoaded() {
        }

        @Override
        public void onFlowUpdated() {
        }

        @Override
        public void onStepsChanged() {
        }

        @Override
        public void onFlowDeleted() {
        }

        @Override
        public void onBoardChanged(Board binder) {
        }

        @Override
        public void onMembersChanged() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onFlowStarted() {
        }

        @Override
        public void onFlowCanceled() {
        }
    }

    /**
     * Each callback takes no arguments except onBoardChanged. Listeners have to re-read flow state
     * from the service to see what changed.
     */
    interface FlowStateListener {
        void onFlowLoaded();
        void onFlowUpdated();
        void onStepsChanged();
        void onFlowDeleted();
        void onBoardChanged(Board binder);
        void onMembersChanged();
        void onCompleted();
        void onFlowStarted();
        void onFlowCanceled();
    }

    /**
     * getFlowStatus returns this type. It is a separate enum from FlowUpgradeState.
     */
    enum FlowLoadState {
        LOADING,
        LOAD_COMPLETE
    }


    /** Hands the current user's profile to the callback. */
    default void fetchProfile(Function1<CurrentUser, Unit> callback) {
        callback.invoke(getCurrentUser());
    }

    /** The user's org id (getFlowId). */
    default String getOrgId() {
        return getFlowId();
    }

    /** The user's tags (getFlows). */
    default List<MxTag> getTags() {
        return getFlows();
    }

    /** The account's upgrade state (getLoadState). */
    default FlowUpgradeState getUpgradeState() {
        return getLoadState();
    }

    /** Nothing tells of upgrade steps here: the listener is not kept. */
    default void addUpgradeListener(interactor.MyProfileInteractor.UpgradeListener listener) {
    }

    default void removeUpgradeListener(interactor.MyProfileInteractor.UpgradeListener listener) {
    }
}
