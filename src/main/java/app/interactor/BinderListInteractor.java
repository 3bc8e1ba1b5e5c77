/*
 * Declares an asynchronous binder API whose operations each answer through a ResultCallback. It
 * covers fetching binders (all, by keyword, by owner, by team, by date range, shared, or one in
 * detail), creating and scheduling them, and updating, moving, sharing, hiding, leaving, restoring
 * and deleting them. Three listener types are installed through setters: BinderListListener and
 * BinderSyncListener each receive UserBinder lists for three kinds of change, and OrderListener
 * receives one binder with a category id. VendorMeetServiceData carries a meeting service's type,
 * start and join URLs, meet id and owner into the create and schedule calls.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.request.ChatSearchRequest;
import app.model2.UserBinder;

public interface BinderListInteractor {

    void setBinderListListener(BinderListListener listener);

    boolean hasPendingChanges();

    void fetchAllBinders(ResultCallback<Collection<UserBinder>> callback);

    void fetchBindersByKeyword(String keyword, ResultCallback<Collection<UserBinder>> callback);

    void fetchBinderDetail(UserBinder binder, ResultCallback<UserBinder> callback);

    void fetchSharedBinders(ResultCallback<Collection<UserBinder>> callback);

    /**
     * Most options are boxed (Boolean, Long), so null is a legal argument here, unlike
     * createBinderAt, where the same options are primitives and always carry a value.
     */
    void createBinder(UserBinder binder, String title, String description, long startDate, long endDate, String category, String coverImage, Boolean type, String tempId, String timeZoneId, boolean follow, boolean reinvite, Boolean isDone, Boolean isTemporary, Long timeZoneOffSet, Boolean isForever, Boolean isRepeat, Boolean videoVisibleInternalOnly, Boolean orgOnly, ResultCallback<UserBinder> callback);

    void createBinderAt(String title, long startDate, long endDate, String description, String coverImage, String category, boolean type, String tempId, long timeZoneOffSet, boolean isForever, boolean isDone, boolean isTemporary, Map<String, String> reminders, VendorMeetServiceData vendorMeetServiceData, ResultCallback<UserBinder> callback);

    /** Schedules a meet with the schedule screen's fields: agenda, binder, password, repeat rule, reminder and time zone. */
    void scheduleMeet(String topic, long startTime, long endTime, String agenda, String originalBoardId, String password, String rrule, long reminderInterval, String timezone, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, boolean autoRecording, Map<String, String> tags, VendorMeetServiceData vendorData, ResultCallback<UserBinder> callback);

    /**
     * Differs from createBinderAt: it is scoped by teamId, its dates come before the title, it has
     * no coverImage, and it adds reminderData, isIndefinitely and messageUrl. Positional calls
     * copied from createBinderAt will not line up.
     */
    void createBinderInTeam(String teamId, long startDate, long endDate, String title, String description, String category, boolean type, String tempId, long timeZoneOffSet, boolean isForever, boolean isDone, boolean isTemporary, Map<String, String> reminders, String reminderData, boolean isIndefinitely, String messageUrl, VendorMeetServiceData vendorMeetServiceData, ResultCallback<UserBinder> callback);

    /**
     * The parameter types follow the declared order: coverImage is a Boolean, type is a String,
     * timeZoneId is a Long and timeZoneOffSet is a Boolean. Callers and implementations must match
     * arguments by position and type, not by name.
     */
    void updateBinderSettings(UserBinder binder, String title, long startDate, long endDate, String description, String category, Boolean coverImage, String type, String tempId, Long timeZoneId, Boolean timeZoneOffSet, Boolean isForever, Boolean isRecurrence, ResultCallback<UserBinder> callback);

    void updateBinder(UserBinder binder, ResultCallback<Void> callback);

    void restoreBinder(UserBinder binder, ResultCallback<Void> callback);

    void fetchBinders(long startDate, long endDate, boolean isDone, ResultCallback<Collection<UserBinder>> callback);

    void fetchBindersByOwner(long startDate, long endDate, String ownerId, ResultCallback<Collection<UserBinder>> callback);

    void fetchBindersByTeam(long startDate, long endDate, ResultCallback<Collection<UserBinder>> callback);

    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void hideBinder(UserBinder binder, ResultCallback<Void> callback);

    void setOrderListener(OrderListener callback);

    /**
     * moveBinder takes a UserBinder and a long category id, whereas updateBinderStatus takes a
     * binder id string and an int.
     */
    void moveBinder(UserBinder binder, long categoryId, ResultCallback<Void> callback);

    void updateBinderStatus(String binderId, int categoryId, ResultCallback<Void> callback);

    void shareBinder(UserBinder binder, String toEmail, ChatSearchRequest role, boolean receiver, boolean isEmojiUrl, String emojiData, ResultCallback<Void> callback);

    void grantBinderAccess(UserBinder binder, String audioUrl, ChatSearchRequest role, ResultCallback<Void> callback);

    void release();

    void setSyncListener(BinderSyncListener listener);

    void stop();

    /**
     * Installed with setBinderListListener; each callback receives the affected binders as a list.
     */
    interface BinderListListener {
        void onBindersAdded(List<UserBinder> binders);

        void onBindersUpdated(List<UserBinder> binders);

        void onBindersRemoved(List<UserBinder> binders);
    }

    /**
     * Installed with setSyncListener; it has the same list-per-change shape as BinderListListener.
     */
    interface BinderSyncListener {
        void onBindersRefreshed(List<UserBinder> binders);

        void onBindersChanged(List<UserBinder> binders);

        void onBindersDeleted(List<UserBinder> binders);
    }

    /**
     * Installed with setOrderListener; it reports one binder together with an int category id.
     */
    interface OrderListener {
        void onPositionChanged(UserBinder binder, int categoryId);
    }

     /**
      * Because it is declared inside an interface, this class is implicitly public and static, so
      * it is built without an outer instance. Its fields are private and set only by the
      * constructor, so an instance cannot change after creation.
      */
     public class VendorMeetServiceData {
        private String serviceType;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        public String getJoinMeetUrl() {
            return this.joinMeetUrl;
        }

        public String getMeetId() {
            return this.meetId;
        }

        public String getServiceOwner() {
            return this.serviceOwner;
        }

        public String getServiceType() {
            return this.serviceType;
        }

        public String getStartMeetUrl() {
            return this.startMeetUrl;
        }

        /**
         * Quotes every value except serviceType. A null field prints as the text null.
         */
        public String toString() {
            return "VendorMeetServiceData{serviceType=" + this.serviceType + ", startMeetUrl='" + this.startMeetUrl + '\'' + ", joinMeetUrl='" + this.joinMeetUrl + '\'' + ", meetId='" + this.meetId + '\'' + ", serviceOwner='" + this.serviceOwner + '\'' + '}';
        }
    }
}
