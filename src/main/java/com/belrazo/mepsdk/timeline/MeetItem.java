package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import app.model2.UserBinder;

/**
 * A meet of the timeline's meet section, with the times and states that decide whether and where
 * it shows. The display mode is 0 for a reminder, 1 for an ongoing meet and 2 for an invite; it
 * is also the meet's section. RSVP status 0 is unanswered, 20 declined.
 */
public class MeetItem extends BaseMeetItem {

    private int displayMode = -1;

    MeetItem(UserBinder meet) {
        super(meet);
    }

    public static MeetItem of(UserBinder meet) {
        return new MeetItem(meet);
    }

    public UserBinder getUserBinder() {
        return meet;
    }

    public String getSessionKey() {
        return meet.getMeetSessionKey();
    }

    /** The occurrences of a recurring meet share one session key; one of them shows at a time. */
    public boolean isGrouped() {
        return meet.isRecurringMeet() && !TextUtils.isEmpty(getSessionKey());
    }

    public long getStartTime() {
        return meet.getScheduledStartTime();
    }

    public long getEndTime() {
        return meet.getScheduledEndTime();
    }

    public long getOngoingStartTime() {
        return meet.getMeetStartTime();
    }

    public long getCreateTime() {
        return meet.getCreatedTime();
    }

    public boolean isOngoing() {
        return meet.isMeetStarted() && !meet.isMeetEnded();
    }

    public boolean isEnded() {
        return meet.isMeetEnded();
    }

    public boolean isDeclined() {
        return meet.getRsvpStatus() == 20;
    }

    public boolean isDismissed() {
        return meet.getDismissedTime() > 0;
    }

    /** A meet started at once, not scheduled. */
    public boolean isPersonal() {
        return getStartTime() == 0;
    }

    /** Another user's meet the user has not answered. */
    public boolean isInvite() {
        return !meet.isOwner() && meet.getRsvpStatus() == 0;
    }

    /** A reminder interval of 0 is off, -1 unset. */
    public boolean hasReminder() {
        return meet.getReminderInterval() > 0;
    }

    public long getReminderTime() {
        return getStartTime() - meet.getReminderInterval();
    }

    public boolean isPinned() {
        return meet.isFavorite();
    }

    public int getSection() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public String toString() {
        return "MeetItem{" + getMeetId() + ", mode=" + displayMode + "}";
    }
}
