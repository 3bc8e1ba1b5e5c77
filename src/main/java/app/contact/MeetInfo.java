package app.contact;

import android.text.TextUtils;

import java.util.Date;

import app.util.TimeZoneUtils;

/**
 * The settings of a meet being scheduled: what the schedule screen shows and edits, and what the
 * schedule presenter sends. Each getter feeds the argument of BinderListInteractor.createBinderAt at
 * the position the presenter passes it.
 */
public class MeetInfo {

    private String topic;
    private Date startTime;
    private Date endTime;
    private String agenda;
    private String password;
    private boolean hostOption;
    private boolean recordOption;
    private boolean videoEnabled;
    private boolean hostVideoOn;
    private boolean participantVideoOn;
    private boolean muteOnEntry;
    private String recordingType = "none";
    private String serviceType = "SERVICE_DEFAULT";
    private String vendorMeetId;
    private String vendorAccount;
    private String vendorPassword;
    private String vendorLink;
    /** The repeat rule of a recurring meet (RRULE text); null for a single meet. */
    private String rrule;
    /** The time zone id the meet's times are shown in, e.g. "America/New_York". */
    private String timezone;
    /** How long before the start the reminder goes out, in milliseconds. */
    private long remindOffset;
    /** Security: only the host lets people in, a passcode is asked, or they wait in a waiting room. */
    private boolean hostOnly;
    private boolean passcodeOnly;
    private boolean waitingRoom;
    /** The form's Waiting room switch, kept apart from the Security choice above, which decides where one is made. */
    private boolean waitingRoomChecked;
    /** The automatic recording an external video service applies to the meet; 0 for none. */
    private int recordType;
    private String exdate;
    private long duration;
    private boolean audioEnabled;
    private boolean editMode;
    private String originalSessionKey;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The repeat rule as the scheduler sends it (the same value as getRrule). */
    public String getRecurrenceRule() {
        return rrule;
    }

    /** The reminder offset as the scheduler sends it (the same value as getRemindOffset). */
    public long getReminderSetting() {
        return remindOffset;
    }

    /** The time zone as the scheduler sends it (the same value as getTimezone). */
    public String getTimeZoneId() {
        return timezone;
    }

    /** The meet's private setting as sent: the Security row's host only, or the Lock switch. */
    public boolean getHostOption() {
        return hostOnly || videoEnabled;
    }

    public void setHostOption(boolean hostOption) {
        this.hostOption = hostOption;
    }

    /** The meet's waiting room as sent: the Security row's choice, or the Waiting room switch where the row chose none. */
    public boolean getJoinOption() {
        return waitingRoom || waitingRoomChecked && !hostOnly && !passcodeOnly;
    }

    public boolean getRecordOption() {
        return recordOption;
    }

    public void setRecordOption(boolean recordOption) {
        this.recordOption = recordOption;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isHostVideoOn() {
        return hostVideoOn;
    }

    public void setHostVideoOn(boolean hostVideoOn) {
        this.hostVideoOn = hostVideoOn;
    }

    public boolean isParticipantVideoOn() {
        return participantVideoOn;
    }

    public void setParticipantVideoOn(boolean participantVideoOn) {
        this.participantVideoOn = participantVideoOn;
    }

    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }

    public void setMuteOnEntry(boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }

    public String getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(String recordingType) {
        this.recordingType = recordingType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getVendorMeetId() {
        return vendorMeetId;
    }

    public void setVendorMeetId(String vendorMeetId) {
        this.vendorMeetId = vendorMeetId;
    }

    public String getVendorAccount() {
        return vendorAccount;
    }

    public void setVendorAccount(String vendorAccount) {
        this.vendorAccount = vendorAccount;
    }

    public String getVendorPassword() {
        return vendorPassword;
    }

    public void setVendorPassword(String vendorPassword) {
        this.vendorPassword = vendorPassword;
    }

    public String getVendorLink() {
        return vendorLink;
    }

    public void setVendorLink(String vendorLink) {
        this.vendorLink = vendorLink;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /** The time zone as the editor shows it, e.g. "America - New York". */
    public String getTimeZoneName() {
        return TextUtils.isEmpty(timezone) ? "" : TimeZoneUtils.createZoneInfo(timezone).getFormattedName();
    }

    public long getRemindOffset() {
        return remindOffset;
    }

    public void setRemindOffset(long remindOffset) {
        this.remindOffset = remindOffset;
    }

    public boolean isHostOnly() {
        return hostOnly;
    }

    public void setHostOnly(boolean hostOnly) {
        this.hostOnly = hostOnly;
    }

    public boolean isPasscodeOnly() {
        return passcodeOnly;
    }

    public void setPasscodeOnly(boolean passcodeOnly) {
        this.passcodeOnly = passcodeOnly;
    }

    public boolean isWaitingRoom() {
        return waitingRoom;
    }

    public void setWaitingRoom(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public void setWaitingRoomChecked(boolean waitingRoomChecked) {
        this.waitingRoomChecked = waitingRoomChecked;
    }

    /** The form's Passcode switch: the meet's tag that the editor's switch reads (isParticipantVideoOn). */
    public void setPasscodeChecked(boolean passcodeChecked) {
        this.participantVideoOn = passcodeChecked;
    }

    /** The form's Allow joining switch: the meet's tag that the editor's switch reads (isMuteOnEntry). */
    public void setAllowJoinChecked(boolean allowJoinChecked) {
        this.muteOnEntry = allowJoinChecked;
    }

    /** The Lock switch: the meet's private setting, the same value as isVideoEnabled, which the editor loads and sends. */
    public boolean isLocked() {
        return videoEnabled;
    }

    public void setLocked(boolean locked) {
        this.videoEnabled = locked;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public String getOriginalSessionKey() {
        return originalSessionKey;
    }

    public void setOriginalSessionKey(String originalSessionKey) {
        this.originalSessionKey = originalSessionKey;
    }

    @Override
    public String toString() {
        return "MeetInfo{topic='" + topic + "', startTime=" + startTime + ", endTime=" + endTime
                + ", serviceType=" + serviceType + '}';
    }
}
