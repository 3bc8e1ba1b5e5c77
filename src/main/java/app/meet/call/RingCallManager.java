package app.meet.call;

import app.interactor.AccountListInteractorImpl;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import app.model2.Entity;
import app.model2.MeetingEntity;
import app.model2.UserBinder;

import app.binder2.MepCoreManager;

import app.interactor.AppContext;

import app.core.BaseInteractor;

/**
 * 可用来发出ring call, 自动接受ring call
 */
public class RingCallManager {
    private static final String TAG = "l";

    /**
     * Lazily created singleton; volatile lets the double-checked lock in getInstance publish a
     * fully built instance.
     */
    private static volatile RingCallManager instance;

    /**
     * volatile so a ring call set on one thread is seen by readers on another.
     */
    private volatile Entity lastRingCall;

    private RingCallManager() {
    }

    public static RingCallManager getInstance() {
        if (instance == null) {
            synchronized (RingCallManager.class) {
                if (instance == null) {
                    instance = new RingCallManager();
                }
            }
        }
        return instance;
    }

    /**
     * get the last ring call meet object
     *
     * @return the meet object
     */
    public Entity getLastRingCall() {
        return lastRingCall;
    }

    /**
     * set the last ring call meet object
     *
     * @param binder the meet object
     */
    public void setLastRingCall(Entity binder) {
        Log.i(TAG, "setLastRingCall: meet={}", binder);
        this.lastRingCall = binder;

        // The ringing key follows the entity type: session key for UserBinder, meet key for
        // MeetingEntity. Any other value, null included, clears it.
        if (binder instanceof UserBinder) {
            BaseInteractor.getInstance().setRingingMeetKey(((UserBinder) binder).getMeetSessionKey());
        } else if (binder instanceof MeetingEntity) {
            BaseInteractor.getInstance().setRingingMeetKey(((MeetingEntity) binder).getMeetKey());
        } else {
            BaseInteractor.getInstance().setRingingMeetKey(null);
        }
    }

    /**
     * Start a ring for a scheduled meet.
     *
     * @param scheduledMeet scheduled meeting
     * @param contactEmail  the account name of the contact to ring
     * @param autoAccept    true if the ring call should be accepted automatically
     */

    public void startRingForUser(MeetingEntity scheduledMeet, String contactEmail, boolean autoAccept, boolean isFromNormalMIA) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}",
                contactEmail, autoAccept, isFromNormalMIA);

        // The config switch is checked before the arguments, so with ring calls disabled even a
        // null meet only logs the disabled warning.
        boolean enabled = MepCoreManager.getInstance().getConfig().ringCallEnabled;
        if (!enabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        if (scheduledMeet == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }

        final AccountListInteractorImpl interactor = new AccountListInteractorImpl();
        // contactEmail is looked up as an account name; an unknown account logs a warning and
        // starts no ring. The ring targets the account's object ID.
        final Entity contact = interactor.findAccountByName(contactEmail);
        if (contact != null) {
            final String contactId = contact.getObjectId();
            // The call type comes from the meet's call flag.
            CallType type = scheduledMeet.hasCallFlag() ? CallType.UC : CallType.NORMAL;
            Navigator.navigateToRingWithAccount(AppContext.getAppContext(), scheduledMeet, null, contactId, type, autoAccept, isFromNormalMIA);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    /**
     * Start a ring for a scheduled meet.
     *
     * @param scheduledMeet   scheduled meeting
     * @param createdByUserId user id passed on to the ring call
     * @param autoAccept      true if the ring call should be accepted automatically
     */
    public void startRingForMeet(UserBinder scheduledMeet, String createdByUserId, boolean autoAccept) {
        boolean enabled = MepCoreManager.getInstance().getConfig().ringCallEnabled;
        if (!enabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        // Rings only for a meet the current user does not host.
        if (scheduledMeet == null || !scheduledMeet.isMeet()) {
            Log.w(TAG, "startRing: not a meet");
            return;
        }

        if (scheduledMeet.isMeetHost()) {
            Log.w(TAG, "startRing: you are meet host");
            return;
        }

        // Here the type follows isUcMeet, not a call flag.
        CallType type = scheduledMeet.isUcMeet() ? CallType.UC : CallType.NORMAL;
        Navigator.navigateToRing(AppContext.getAppContext(), scheduledMeet, createdByUserId, type, autoAccept);
    }

    public enum CallType {
        NORMAL,
        UC
    }
}
