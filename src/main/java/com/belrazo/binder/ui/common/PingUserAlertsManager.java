/*
 * Shows an in-app snackbar that warns the current user when the people they are about to reach are
 * out of office, offline or idle, based on presence queried for the binder's members.
 * checkAndShowAlert stores the binder, ids, members and listener, picks the members to check, and
 * queries their presence; the result goes to the out-of-office-only check for internal users or to
 * the offline/idle/out-of-office check with an optional backup user for others. PingUserAlertsView
 * builds and updates one custom Snackbar, and the shared snackbarCallback registers the presence
 * listener while it is on screen and removes it on dismissal. Live presence updates for shown
 * users call refreshOooBanner, which clears the static last-shown cache and replays
 * checkAndShowAlert with updateOooData true. The static cacheValue stores, per user id, the
 * presence timestamp last shown, so the same status is not shown twice.
 */
package com.belrazo.binder.ui.common;

import app.interactor.AppContext;

import app.res.R;
import app.res.FeatureFlags;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;

import app.media2.BinderUtil;
import app.media2.DisplayNames;

import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;

import branding.OrgBranding;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.StringUtils;

public final class PingUserAlertsManager {

    private static final String TAG = "PingUserAlertsManager";

    private Context context;
    private View anchorView;

    private final PresenceManager presenceManager;
    private PingUserAlertsView alertView;
    /**
     * Filled by getEffectMembers with each non-owner member, keyed by user id; a presence user
     * already in it is never picked as the backup user.
     */
    private final Map<String, BoardCollaborator> memberCache;
    /**
     * Reset to null at the start of every offline/idle check and set only when a suitable backup
     * is found, so it always reflects the latest check; getBackupUser exposes it.
     */
    private User backupUser;
    /**
     * Set from the binder during the offline/idle check and cleared in onDismissed; the presence
     * listener compares incoming user ids against it to spot backup changes.
     */
    private User binderOwner;
    /**
     * userIds, members, binder and backupClickListener hold the last arguments of
     * checkAndShowAlert so refreshOooBanner can replay the same request.
     */
    private List<String> userIds;
    private List<BoardCollaborator> members;
    private UserBinder binder;
    private BackupUserClickListener backupClickListener;

    /**
     * JSON object text mapping each user id to the presence timestamp last shown for them, stored
     * as a string. Static, so it is shared by every instance; an empty value means nothing was
     * shown yet.
     */
    public static String cacheValue = "";

    /**
     * Registered only while the alert snackbar is on screen (onShown/onDismissed below), so
     * updates for users the alert is not showing are skipped.
     */
    private final PresenceManager.PresenceListener mPresenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> collection) {
            for (final PresenceInteractor.PresenceData presence : collection) {
                // Only users listed in the current alert and only while it is shown can trigger a
                // refresh.
                var canUpdate = alertView != null && alertView.isShowingUser(presence);
                Log.d(TAG, "onPresentitiesUpdated: presenceUserId={}, canUpdate={}", presence.userId, canUpdate);
                if (canUpdate) {
                    var msgChanged = alertView.hasStatusChanged(presence);
                    Log.d(TAG, "onPresentitiesUpdated: binderOwner={}, msgChanged={}", binderOwner, msgChanged);
                    // Force refresh if backup user changes
                    if (binderOwner != null && binderOwner.getUserId().equals(presence.userId)) {
                        // Empty string when no backup is known, so a presence carrying any user id
                        // counts as a change. Example: backup "u2" shown, owner's presence now
                        // carries "u3" → refresh; same "u2" with same detail text → no refresh.
                        var vcardBackupId = backupUser == null ? "" : backupUser.getUserId();
                        if (presence.user == null || !Objects.equals(vcardBackupId, presence.user.getUserId()) || msgChanged) {
                            refreshOooBanner();
                        }
                    } else if (msgChanged) {
                        // For any other shown user only a change in the derived detail text
                        // redraws the banner.
                        refreshOooBanner();
                    }
                }
            }
        }
    };

    /**
     * Takes the context used for strings and inflation and the view the snackbar is attached to;
     * the view is created eagerly and memberCache starts empty.
     */
    public PingUserAlertsManager(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        // The presence source for both one-off queries and the live listener.
        presenceManager = MepCoreManager.getInstance().getPinManager();
        alertView = new PingUserAlertsView();
        memberCache = new HashMap<>();
    }

    /**
     * Called when the user taps the view-detail text of a backup-user alert, and only when the
     * network is available.
     */
    public interface BackupUserClickListener {
        void onBackupUserClick(User backupUser);
    }

    /**
     * Does nothing when the feature flag is off or when getEffectMembers yields null or an empty
     * list; in those cases any alert already on screen stays. updateOooData is true only when
     * replaying from refreshOooBanner, and then the result may shrink or dismiss the current
     * alert.
     */
    public void checkAndShowAlert(UserBinder uc, List<String> uidList, List<BoardCollaborator> members, BackupUserClickListener backupClickListener, boolean updateOooData) {
        // Check if the feature is enabled
        if (!FeatureFlags.isPingUserAlertsEnabled()) {
            return;
        }
        // Save latest state for current binder
        this.binder = uc;
        // These are saved before the query so a later refresh reuses exactly this binder and
        // member list.
        this.userIds = uidList;
        this.members = members;
        this.backupClickListener = backupClickListener;

        // Note that getEffectMembers removes owner-type entries from the passed member list
        // itself, and this.members refers to the same list.
        final var effectMembers = getEffectMembers(uc, this.userIds, this.members);
        if (effectMembers != null && !effectMembers.isEmpty()) {
            // The result arrives asynchronously; checkPresence then decides between the two alert
            // flows.
            presenceManager.queryPresenceList(effectMembers, new ResultCallback<List<PresenceInteractor.PresenceData>>() {
                @Override
                public void onSuccess(List<PresenceInteractor.PresenceData> presenceDataList) {
                    checkPresence(effectMembers, presenceDataList, uc, updateOooData);
                }

                @Override
                public void onError2(int i, String s) {
                    Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", i, s);
                    // On a failed refresh the stale alert is removed; on a first-time failure
                    // nothing is shown.
                    if (updateOooData) {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Unlike dismiss, it detaches the snackbar callback first, so onDismissed does not run: the
     * presence listener stays registered and binderOwner is kept for the refresh that follows.
     */
    private void softDismiss() {
        Log.d(TAG, "softDismiss: ");
        if (alertView != null) {
            alertView.dismissWithCallback();
        }
    }

    /**
     * Merges the given timestamps into cacheValue. If the cache does not parse, it starts from an
     * empty object and keeps only the new entries. Example: cache {"u1":"1000"} plus u2 at 2000
     * gives {"u1":"1000","u2":"2000"}.
     */
    private void updateUserTag(List<PresenceInteractor.PresenceData> presenceDataList) {
        JSONObject root = new JSONObject();
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                root = new JSONObject(cacheValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            for (PresenceInteractor.PresenceData presenceData : presenceDataList) {
                // Stored as a string because getLastShowTime reads each value back as a String
                // before parsing it.
                root.put(presenceData.userId, String.valueOf(presenceData.timestamp));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = root.toString();
        Log.d(TAG, "updateUserTag, value: {}", value);
        cacheValue = value;
    }

    /**
     * Out-of-office-only flow: it keeps users whose status matches isOutOfOffice and whose
     * timestamp differs from the cached last-shown time, builds one message, shows it and records
     * the timestamps. No backup user and no offline or idle list are involved.
     */
    private void checkOooStatus(List<BoardCollaborator> members,
                                List<PresenceInteractor.PresenceData> presenceDataList,
                                UserBinder userBinder,
                                boolean updateOooData) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", presenceDataList);
        // Update OOO list
        List<PresenceInteractor.PresenceData> oooList = new ArrayList<>();
        for (PresenceInteractor.PresenceData presenceData : presenceDataList) {
            if (isOutOfOffice(presenceData)) {
                // check updated time
                long updatedTime2 = presenceData.timestamp;
                // Returns -1 when the user is not cached, so any real timestamp passes. Example:
                // cached 1000 and presence 1000 → skipped; presence 1200 → shown.
                long lastShowTime = getLastShowTime(presenceData.userId);
                if (updatedTime2 != lastShowTime) { // Don't show the same message again.
                    oooList.add(presenceData);
                }
            }
        }

        Log.d(TAG, "checkOOOStatus: oooList:{}", oooList);
        // During a refresh only users already in the visible alert are kept, so new users do not
        // join an alert through a presence update.
        if (updateOooData) {
            filterPresenceData(oooList);
        }
        if (!oooList.isEmpty()) {
            String messageText;
            String detailText = "";
            // Names are collected by matching member ids; a presence with no matching member adds
            // no name.
            List<String> userNames = new ArrayList<>();
            for (PresenceInteractor.PresenceData data : oooList) {
                for (BoardCollaborator mem : members) {
                    if (TextUtils.equals(mem.getUserId(), data.userId)) {
                        userNames.add(DisplayNames.binderUserFullName(mem, userBinder));
                    }
                }
            }
            boolean hasOfflineUser = false;
            if (oooList.size() == 1) {
                String detail = "";
                // A status index of 0 or more takes priority over the free-text message;
                // describeStatus yields text only for index 1. Example: index 1 → resource detail;
                // index 0 → "" and the plain message; index -1 with message "On leave" → "On
                // leave".
                if (oooList.get(0).index >= 0) {
                    detail = describeStatus(oooList.get(0).index);
                } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                    detail = oooList.get(0).message;
                }
                if (TextUtils.isEmpty(detail)) {
                    messageText = context.getString(R.string.ping_alert_user_ooo, String.join(", ", userNames));
                } else {
                    messageText = context.getString(R.string.ping_alert_user_ooo_with_detail, String.join(", ", userNames));
                    detailText = detail;
                }
            } else {
                // With several users the detail is dropped and the offline icon is used.
                messageText = context.getString(R.string.ping_alert_multiple_users, String.join(", ", userNames));
                hasOfflineUser = true;
            }
            // Passes empty offline and idle lists and a null backup user and owner, so the
            // backup-user row stays hidden.
            alertView.show(context, anchorView, messageText, detailText, hasOfflineUser, false, null, null, oooList, Collections.emptyList(), Collections.emptyList(), backupClickListener, snackbarCallback);
            // Recorded after showing, so the next check with the same timestamps finds nothing
            // new.
            updateUserTag(oooList);
        } else if (updateOooData) {
            // Reached only during a refresh when no shown user still qualifies, which removes the
            // alert.
            dismiss();
        }
    }

    /**
     * Flow for external users: each presence goes to the out-of-office, offline or idle list,
     * skipping timestamps already shown, and a backup user may be taken from the binder owner's
     * presence. A single flagged user gets a specific message with optional detail; several get
     * one combined message. The shown timestamps are then stored in the cache.
     */
    private void checkOfflineIdleStatus(List<BoardCollaborator> members,
                                        List<PresenceInteractor.PresenceData> presenceDataList,
                                        UserBinder userBinder,
                                        boolean updateOooData) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", presenceDataList);
        List<PresenceInteractor.PresenceData> oooList = new ArrayList<>();
        List<PresenceInteractor.PresenceData> offlineList = new ArrayList<>();
        List<PresenceInteractor.PresenceData> idleList = new ArrayList<>();
        // Both fields are rebuilt on every check, so a previous backup never carries over.
        backupUser = null;
        binderOwner = userBinder.getBoard();
        var isAddUserEnable = MyProfileInteractorImpl.getInstance().getCurrentUser().isAddUserEnabled();
        for (PresenceInteractor.PresenceData data : presenceDataList) {
            if (isOutOfOffice(data)) {
                // check updated time
                long updatedTime2 = data.timestamp;
                long lastShowTime = getLastShowTime(data.userId);
                if (updatedTime2 != lastShowTime) { // Don't show the same message again.
                    oooList.add(data);
                }
            } else if (isOfflineUser(data)) {
                if (isIdleUser(data)) { // idle
                    // Idle entries are kept only when isIdleAlertEnabled returns true; otherwise
                    // an idle user produces no alert at all.
                    if (isIdleAlertEnabled() && data.timestamp != getLastShowTime(data.userId)) {
                        idleList.add(data);
                        Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}", data.userId, data.timestamp);
                    }
                } else { // offline
                    if (data.timestamp != getLastShowTime(data.userId)) {
                        offlineList.add(data);
                        Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}", data.userId, data.timestamp);
                    }
                }
            }
            // Set backup user
            if (isAddUserEnable && BinderUtil.isCallMeet(userBinder)
                    && data.userId.equals(binderOwner.getUserId())
                    && data.user != null
                    && !memberCache.containsKey(data.user.getUserId())) {
                // Chosen only when adding users is enabled, the binder is a call meet, the
                // presence belongs to the binder owner, carries a user, and that user is not
                // already a member. If several presences match, the last one wins.
                backupUser = data.user; // take the last one
            }
        }

        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);
        // Same refresh rule as the out-of-office flow, applied to all three lists.
        if (updateOooData) {
            filterPresenceData(oooList);
            filterPresenceData(offlineList);
            filterPresenceData(idleList);
        }
        if (!oooList.isEmpty() || !offlineList.isEmpty() || !idleList.isEmpty()) {
            String messageText;
            String detailText = "";
            // Name order is out-of-office users, then offline, then idle; a member listed twice
            // adds its name twice.
            List<String> userNames = new ArrayList<>();
            for (PresenceInteractor.PresenceData data : oooList) {
                for (BoardCollaborator mem : members) {
                    if (TextUtils.equals(mem.getUserId(), data.userId)) {
                        userNames.add(DisplayNames.binderUserFullName(mem, userBinder));
                    }
                }
            }

            for (PresenceInteractor.PresenceData data : offlineList) {
                for (BoardCollaborator mem : members) {
                    if (TextUtils.equals(mem.getUserId(), data.userId)) {
                        userNames.add(DisplayNames.binderUserFullName(mem, userBinder));
                    }
                }
            }

            for (PresenceInteractor.PresenceData data : idleList) {
                for (BoardCollaborator mem : members) {
                    if (TextUtils.equals(mem.getUserId(), data.userId)) {
                        userNames.add(DisplayNames.binderUserFullName(mem, userBinder));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", userNames.toString());
            boolean hasOfflineUser = false;
            boolean hasIdleUser = false;
            // Exactly one flagged user across the three lists selects a specific message; idle is
            // tested first, then offline, then out of office.
            if ((oooList.size() + offlineList.size() + idleList.size()) == 1) {
                if (idleList.size() == 1) { // idle
                    hasIdleUser = true;
                    if (TextUtils.isEmpty(idleList.get(0).message)) {
                        messageText = context.getString(R.string.ping_alert_user_idle, String.join(", ", userNames));
                    } else {
                        messageText = context.getString(R.string.ping_alert_user_with_detail, String.join(", ", userNames));
                        detailText = idleList.get(0).message;
                    }
                } else if (offlineList.size() == 1) { // offline
                    hasOfflineUser = true;
                    if (TextUtils.isEmpty(offlineList.get(0).message)) {
                        messageText = context.getString(R.string.ping_alert_user_offline, String.join(", ", userNames));
                    } else {
                        messageText = context.getString(R.string.ping_alert_user_with_detail, String.join(", ", userNames));
                        detailText = offlineList.get(0).message;
                    }
                } else if (oooList.size() == 1) { // out of office
                    String detail = "";
                    if (oooList.get(0).index >= 0) {
                        detail = describeStatus(oooList.get(0).index);
                    } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                        detail = oooList.get(0).message;
                    }
                    if (TextUtils.isEmpty(detail)) {
                        // The backup wording is used only when a backup exists and the binder
                        // allows adding users to the meet, which is the same test
                        // updateBackupUserInfo uses to show the backup row.
                        messageText = (backupUser != null && BinderUtil.canAddUserToMeet(userBinder))
                                ? context.getString(R.string.ping_alert_user_ooo_with_backup, String.join(", ", userNames), DisplayNames.fallbackName(backupUser))
                                : context.getString(R.string.ping_alert_user_ooo, String.join(", ", userNames));
                    } else {
                        messageText = (backupUser != null && BinderUtil.canAddUserToMeet(userBinder))
                                ? context.getString(R.string.ping_alert_user_ooo_with_backup, String.join(", ", userNames), DisplayNames.fallbackName(backupUser))
                                : context.getString(R.string.ping_alert_user_ooo_with_detail, String.join(", ", userNames));
                        detailText = detail;
                    }
                } else {
                    messageText = "";
                }
            } else {
                // Any combined alert uses the offline icon, whatever mix of states it holds.
                hasOfflineUser = true;
                messageText = (backupUser != null && BinderUtil.canAddUserToMeet(userBinder))
                        ? context.getString(R.string.ping_alert_multiple_users_with_backup, String.join(", ", userNames), DisplayNames.fallbackName(backupUser))
                        : context.getString(R.string.ping_alert_multiple_users, String.join(", ", userNames));
            }
            boolean finalHasOfflineUser = hasOfflineUser;
            boolean finalHasIdleUser = hasIdleUser;
            // The three lists are stored on the alert entity so later presence updates and refresh
            // filtering can tell which users it shows.
            alertView.show(context, anchorView, messageText, detailText, finalHasOfflineUser, finalHasIdleUser, backupUser, binderOwner, oooList, offlineList, idleList, backupClickListener, snackbarCallback);

            List<PresenceInteractor.PresenceData> allPresenceList = new ArrayList<>();
            allPresenceList.addAll(oooList);
            allPresenceList.addAll(offlineList);
            allPresenceList.addAll(idleList);
            // The timestamps of all three lists are recorded together in one cache write.
            updateUserTag(allPresenceList);
        } else if (updateOooData) {
            dismiss();
        }
    }

    /**
     * Reads the flag from the notification manager on every call and logs it; only the idle branch
     * consults it.
     */
    private boolean isIdleAlertEnabled() {
        boolean idleAlertEnabled = MepCoreManager.getInstance().getNotificationManager().isReadOnly();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * The current user's internal flag picks the flow: internal users see only out-of-office
     * alerts, everyone else the offline/idle/out-of-office alert with backup support.
     */
    private void checkPresence(List<BoardCollaborator> members,
                               List<PresenceInteractor.PresenceData> presenceDataList,
                               UserBinder userBinder,
                               boolean updateOooData) {
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(members, presenceDataList, userBinder, updateOooData);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleStatus(members, presenceDataList, userBinder, updateOooData);
        }
    }

    /**
     * Removes, in place, every entry the current alert does not already contain. When no alert has
     * been shown yet (entity null) every entry is removed.
     */
    private void filterPresenceData(List<PresenceInteractor.PresenceData> presenceList) {
        Log.d(TAG, "filterPresenceData: before={}", presenceList);
        Iterator<PresenceInteractor.PresenceData> iterator = presenceList.iterator();
        while (iterator.hasNext()) {
            PresenceInteractor.PresenceData presence = iterator.next();
            if (alertView != null && !alertView.containsPresence(presence)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "filterPresenceData: after={}", presenceList);
    }

    private final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        // Listening starts only once the snackbar is visible, so updates are tied to a shown
        // alert.
        @Override
        public void onShown(Snackbar transientBottomBar) {
            if (presenceManager != null) {
                presenceManager.addPresenceListener(mPresenceListener);
            }
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            if (presenceManager != null) {
                presenceManager.removePresenceListener(mPresenceListener);
            }
            // Clearing the owner stops the listener's backup comparison from using a stale owner.
            binderOwner = null;
            // The state is reset only if the dismissed snackbar is still the current one, so a
            // late dismissal of a replaced snackbar does not mark a newer alert as hidden.
            if (alertView != null && alertView.snackbar == snackbar) {
                alertView.shown = false;
                alertView.snackbar = null;
            }
        }
    };

    /**
     * Maps a presence status index to detail text; only index 1 yields text, and any other index
     * yields "", which callers treat as no detail.
     */
    private static String describeStatus(int status) {
        String ret = "";
        if (status == 1) {
            ret = AppContext.getResourceString(R.string.presence_status_detail);
        }
        return ret;
    }

    /**
     * Removes owner-type members from memberList itself and caches the rest by id. With exactly
     * two members left it checks the one that is not the current user; otherwise it checks only
     * members named in userIds. Returns null when the data is unusable, or an empty list when no
     * one qualifies or the binder or member list is null.
     */
    private List<BoardCollaborator> getEffectMembers(UserBinder userBinder,
                                                     List<String> userIds,
                                                     List<BoardCollaborator> memberList) {
        List<BoardCollaborator> ret = new ArrayList<>();
        if (userBinder != null && memberList != null) {
            for (Iterator<BoardCollaborator> iterator = memberList.iterator(); iterator.hasNext(); ) {
                BoardCollaborator member = iterator.next();
                // Uses the iterator's remove, so the list can be changed while iterating.
                if (member.isOwnerUserType()) {
                    iterator.remove();
                } else {
                    memberCache.put(member.getUserId(), member);
                }
            }

            // Two remaining members is treated as a one-to-one binder, where userIds is ignored.
            if (memberList.size() == 2) {
                BoardCollaborator recipient = null;
                for (BoardCollaborator member : memberList) {
                    if (TextUtils.isEmpty(member.getUserId())) {
                        // One member with an empty user id aborts the whole lookup.
                        return null;
                    }

                    // If neither member is the current user, the second one becomes the recipient.
                    if (!member.isMyself2()) {
                        recipient = member;
                    }
                }

                if (recipient != null && recipient.isInternalUser() && !recipient.isRejected() && !recipient.isOwnerUserType()) {
                    // In ACD binders, members with status 10 are skipped
                    if (!userBinder.isAcd() || recipient.getStatus() != 10) {
                        ret.add(recipient);
                    }
                }
            } else {
                // In a group binder, no ids to check means no query.
                if (userIds == null || userIds.isEmpty()) {
                    return null;
                }

                // Results follow the order of userIds, and only the first matching member per id
                // is added.
                for (String uid : userIds) {
                    for (BoardCollaborator mem : memberList) {
                        if (TextUtils.equals(uid, mem.getUserId()) && mem.isInternalUser() && !mem.isRejected() && !mem.isOwnerUserType()) {
                            ret.add(mem);
                            break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", ret.toString());
        return ret;
    }

    /**
     * Returns -1 when the cache is empty, is not valid JSON, or has no entry for the user; these
     * cases throw JSONException and are caught here.
     */
    private long getLastShowTime(String userId) {
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", cacheValue);
        long value = -1;
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                JSONObject root = new JSONObject(cacheValue);
                String _value = (String) root.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, _value);
                value = Long.parseLong(_value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Status 400 is the only value this class routes to the out-of-office lists.
     */
    private boolean isOutOfOffice(PresenceInteractor.PresenceData presence) {
        return presence.status == 400;
    }

    private boolean isOfflineUser(PresenceInteractor.PresenceData presence) {
        return presence.status == 300;
    }

    /**
     * An idle user is a status-300 presence flagged auto-away; isOfflineUser also matches it, so
     * the offline branch checks idle first.
     */
    private boolean isIdleUser(PresenceInteractor.PresenceData presence) {
        return presence.status == 300 && presence.isAutoAway();
    }

    /**
     * Rebuilds the alert after a presence change for a user it shows.
     */
    private void refreshOooBanner() {
        Log.d(TAG, "refreshOooBanner: ");
        // Hides without running onDismissed, so the listener stays registered while the new query
        // runs.
        softDismiss();
        // Clearing the cache makes every user eligible again, so the changed status is not skipped
        // as already shown.
        cacheValue = "";
        // Replays the saved request with updateOooData true, so the result is limited to users
        // already in the alert, or dismisses it when none remain.
        checkAndShowAlert(binder, userIds, members, backupClickListener, true);
    }

    /**
     * Hides without removing the callback, so onDismissed unregisters the presence listener and
     * clears binderOwner. The presence listener is also unregistered here, for when no snackbar
     * is left to dismiss.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        if (alertView != null) {
            alertView.hide();
        }
        if (presenceManager != null) {
            presenceManager.removePresenceListener(mPresenceListener);
        }
    }

    public User getBackupUser() {
        return backupUser;
    }

    /**
     * Owns the single Snackbar and its inflated custom views; its entity records what is on
     * screen, and the manager reads it to decide on refreshes.
     */
    class PingUserAlertsView {
        View anchor;
        private Snackbar snackbar;
        private ImageView iconView;
        private MXBackupUserItemView backupUserView;
        private TextView actionText;
        private TextView viewDetailText;
        private ImageView closeButton;
        private ImageView expandIcon;
        TextView messageText;
        TextView detailText;
        private AlertEntity entity;
        private boolean shown = false;

        private BackupUserClickListener backupClickListener;
        private Snackbar.Callback dismissCallback;

        public PingUserAlertsView() {
        }

        /**
         * Builds an indefinite snackbar on the entity's view, hides its default content and
         * inserts the branded custom layout at index 0. dismissCallback must be assigned before
         * this runs, which show does.
         */
        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG + "Dialog", "createSnackbar: entity: {}", entity.toString());
            // LENGTH_INDEFINITE keeps the alert visible until it is closed or dismissed in code.
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

            // Hide the default snackbar content
            layout.getChildAt(0).setVisibility(View.GONE);

            // Inflates with the organization's theme so the custom layout follows branding rather
            // than the host activity theme.
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(entity.context, OrgBranding.getInstance().getThemeRes(entity.context));
            LayoutInflater inflater = LayoutInflater.from(entity.context).cloneInContext(themeWrapper);
            View view = inflater.inflate(R.layout.layout_ping_user_alerts, null);

            messageText = view.findViewById(R.id.tv_alert_message);
            detailText = view.findViewById(R.id.tv_alert_detail);
            iconView = view.findViewById(R.id.iv_alert_icon);
            backupUserView = view.findViewById(R.id.backup_user_item);
            actionText = view.findViewById(R.id.tv_alert_action);
            viewDetailText = view.findViewById(R.id.tv_view_detail);
            closeButton = view.findViewById(R.id.iv_alert_close);
            expandIcon = view.findViewById(R.id.iv_alert_expand);
            expandIcon.setRotation(0);
            closeButton.setOnClickListener(v -> onCloseClicked(v));
            actionText.setOnClickListener(v -> onActionClicked(v));

            layout.setPadding(0, 0, 0, 0);
            layout.addView(view, 0);
            // Attaches the manager's callback that registers and removes the presence listener.
            snackbar.addCallback(dismissCallback);

            return snackbar;
        }

        /**
         * The offline icon is used for any alert marked offline or idle, including every
         * multi-user alert.
         */
        private int getIconRes(AlertEntity entity) {
            return entity.hasOfflineUser || entity.hasIdleUser ?
                    R.drawable.ic_ping_alert_offline :
                    R.drawable.ic_ping_alert_ooo;
        }

        private void onCloseClicked(View view) {
            hide();
        }

        private void onActionClicked(View view) {
           hide();
        }

        /**
         * Does nothing without a network. Otherwise it forwards the binder owner captured when the
         * backup row was set up, then hides the alert.
         */
        private void onBackupUserClicked(User binderOwnerUser, View view) {
            if (!DialogUtils.isNetworkAvailable(context)) {
                Log.w(TAG + "Dialog", "onClick: no internet connection!");
                return;
            }
            if (backupClickListener != null) {
                backupClickListener.onBackupUserClick(binderOwnerUser);
            }
            hide();
        }

        /**
         * The expand icon rotates to 90 degrees while the detail is open and back to 0 when it is
         * closed.
         */
        private void toggleDetail(View view) {
            if (detailText.getVisibility() == View.VISIBLE) {
                detailText.setVisibility(View.GONE);
                expandIcon.setRotation(0);
            } else {
                detailText.setVisibility(View.VISIBLE);
                expandIcon.setRotation(90);
            }
        }

        /**
         * Replaces the current entity with a new one built from these values and stores the
         * listener and callback before showEntity, because createSnackbar attaches that callback.
         */
        private void show(Context context, View anchor, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, User backupUser, User binderOwner, List<PresenceInteractor.PresenceData> oooList,
                          List<PresenceInteractor.PresenceData> offlineList, List<PresenceInteractor.PresenceData> idleList, BackupUserClickListener backupClickListener, Snackbar.Callback dismissCallback) {
            entity = new AlertEntity(context, anchor, message, detail, hasOfflineUser, hasIdleUser, backupUser, binderOwner);
            entity.oooUsers = oooList;
            entity.offlineUsers = offlineList;
            entity.idleUsers = idleList;
            this.backupClickListener = backupClickListener;
            // Always the manager's snackbarCallback in the shown calls.
            this.dismissCallback = dismissCallback;
            showEntity(entity);
        }

        /**
         * When no snackbar exists, the anchor changed, or the alert is not shown, it builds or
         * reuses a snackbar, fills it and calls show. Otherwise it updates the visible views in
         * place without calling show again.
         */
        private void showEntity(AlertEntity entity) {
            if (snackbar == null || !shown || anchor != entity.view) {
                Log.d(TAG + "Dialog", "showEntity: entity={}", entity);
                // A new snackbar is needed only when none exists or the anchor changed; a hidden
                // one with the same anchor is reused.
                if (snackbar == null || anchor != entity.view) {
                    anchor = entity.view;
                    createSnackbar(entity);
                }
                // An empty message leaves the previous text in place.
                if (messageText != null) {
                    if (!TextUtils.isEmpty(entity.message)) {
                        messageText.setText(entity.message);
                    }
                }
                if (detailText != null) {
                    // HIDE detail be default
                    detailText.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(entity.detail)) {
                        // Detail is shown wrapped in double quotes, e.g. On leave appears as "On
                        // leave".
                        detailText.setText("\"" + entity.detail + "\"");
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconRes(entity));
                updateBackupUserInfo(entity.binderOwner, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                shown = true;
                snackbar.show();
            } else {
                // Same view updates as the first branch; this keeps a visible alert in place when
                // a refresh reuses it.
                Log.d(TAG + "Dialog", "showEntity: isShown, entity={}", entity);
                if (messageText != null) {
                    if (!TextUtils.isEmpty(entity.message)) {
                        messageText.setText(entity.message);
                    }
                }
                if (detailText != null) {
                    // HIDE detail be default
                    detailText.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(entity.detail)) {
                        detailText.setText("\"" + entity.detail + "\"");
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconRes(entity));
                updateBackupUserInfo(entity.binderOwner, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                shown = true;
            }
        }

        /**
         * Backup mode shows the backup row, the action and view-detail texts and hides the close
         * button; otherwise the reverse. It uses the manager's current binder for the permission
         * check.
         */
        private void updateBackupUserInfo(User binderOwner, User backupUser, boolean hasDetailMessage) {
            Log.d(TAG + "Dialog", "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}", backupUser, hasDetailMessage);
            if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                backupUserView.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                viewDetailText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                backupUserView.setUser(backupUser, false);
                // The click captures this binderOwner, so later changes to the manager's field do
                // not affect it.
                viewDetailText.setOnClickListener(v -> onBackupUserClicked(binderOwner, v));
                // In backup mode an existing detail starts collapsed and the expand icon toggles
                // it.
                if (hasDetailMessage) {
                    detailText.setVisibility(View.GONE);
                    expandIcon.setVisibility(View.VISIBLE);
                    expandIcon.setOnClickListener(v -> toggleDetail(v));
                } else {
                    expandIcon.setVisibility(View.GONE);
                }
            } else {
                backupUserView.setVisibility(View.GONE);
                actionText.setVisibility(View.GONE);
                viewDetailText.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                expandIcon.setVisibility(View.GONE);
            }
        }

        /**
         * True only for a user in the current entity's lists while the alert is shown.
         */
        boolean isShowingUser(PresenceInteractor.PresenceData presenceData) {
            return containsPresence(presenceData) && shown;
        }

        /**
         * Matches by user id across the out-of-office, offline and idle lists; false when nothing
         * was shown yet.
         */
        boolean containsPresence(PresenceInteractor.PresenceData presenceData) {
            if (entity == null) {
                return false;
            }

            if (entity.oooUsers != null) {
                for (PresenceInteractor.PresenceData data : entity.oooUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }

            if (entity.offlineUsers != null) {
                for (PresenceInteractor.PresenceData data : entity.offlineUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }

            if (entity.idleUsers != null) {
                for (PresenceInteractor.PresenceData data : entity.idleUsers) {
                    if (TextUtils.equals(presenceData.userId, data.userId)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Derives the detail text with the same index-then-message rule used when building the
         * alert and compares it with the shown detail. Expects an entity, which isShowingUser has
         * already required.
         */
        boolean hasStatusChanged(PresenceInteractor.PresenceData presenceData) {
            String detailMessage = "";
            if (presenceData.index >= 0) {
                detailMessage = describeStatus(presenceData.index);
            } else if (!TextUtils.isEmpty(presenceData.message)) {
                detailMessage = presenceData.message;
            }
            // Example: shown detail "On leave"; new presence with index -1 and message "Back
            // Monday" → changed; the same message → unchanged.
            return !TextUtils.equals(detailMessage, entity.detail);
        }

        /**
         * Dismissing runs any callbacks still attached, so after hide the manager's onDismissed
         * removes the listener; the reference is cleared so the next show builds a new snackbar.
         */
        public void hide() {
            shown = false;
            if (snackbar != null && (snackbar.isShownOrQueued() || shown)) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        /**
         * Detaching the callback first means onDismissed does not run for this dismissal.
         */
        public void dismissWithCallback() {
            if (snackbar != null) {
                snackbar.removeCallback(dismissCallback);
                hide();
            }
        }
    }

    /**
     * Holds the inputs of one shown alert; the three presence lists are what containsPresence
     * searches to tell which users it shows.
     */
    class AlertEntity {
        Context context;
        View view;
        String message;
        String detail;
        boolean hasOfflineUser;
        final boolean hasIdleUser;
        User backupUser;
        User binderOwner;
        List<PresenceInteractor.PresenceData> oooUsers;
        List<PresenceInteractor.PresenceData> offlineUsers;
        List<PresenceInteractor.PresenceData> idleUsers;

        public AlertEntity(Context context, View view, String message, String detail,
                           boolean hasOfflineUser, boolean hasIdleUser, User backupUser,
                           User binderOwner) {
            this.context = context;
            this.view = view;
            this.message = message;
            this.detail = detail;
            this.hasOfflineUser = hasOfflineUser;
            this.hasIdleUser = hasIdleUser;
            this.backupUser = backupUser;
            this.binderOwner = binderOwner;
        }

        /**
         * Used only for logging; it omits the owner and the presence lists.
         */
        @Override
        public String toString() {
            return "Entity{" +
                    "context=" + context +
                    ", view=" + view +
                    ", message='" + message + '\'' +
                    ", detail='" + detail + '\'' +
                    ", hasOfflineUser='" + hasOfflineUser + '\'' +
                    ", hasIdleUser='" + hasIdleUser + '\'' +
                    ", backupUser='" + backupUser + '\'' +
                    '}';
        }
    }
}
