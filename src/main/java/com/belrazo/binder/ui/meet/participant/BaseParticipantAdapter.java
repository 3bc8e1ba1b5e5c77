/*
 * Base adapter for meeting participant lists: it ranks participants, maps audio or phone mute
 * state to a status drawable, finds an entry by SSRC and holds a placeholder-shown flag.
 * Subclasses define sortItems, which updateItem calls after each remove and add, so a change to
 * one entry re-sorts the whole list.
 */
package com.belrazo.binder.ui.meet.participant;

import app.res.R;

import android.content.Context;

import app.model2.SessionParticipant;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.meetsdk.Roster.MuteState;

import java.util.Comparator;

abstract public class BaseParticipantAdapter extends BaseListAdapter<SessionParticipant> {

    private static Comparator<SessionParticipant> defaultComparator = (v1, v2) -> {
        return compareDefault(v1, v2);
    };

    public boolean placeholderShown;

    public BaseParticipantAdapter(Context context) {
        super(context);
    }

    /**
     * The three role tiers are checked in order, and each one decides only when exactly one side
     * has the flag. For example, myself with no role sorts before a host who is not myself. Full
     * ties fall to a case-sensitive String.compareTo, so "Zoe" sorts before "adam". A null name on
     * either side returns 0.
     */
    static int compareParticipants(SessionParticipant v1, SessionParticipant v2) {
        // myself first
        if (v1.isMyself2() && !v2.isMyself2())
            return -1;
        if (!v1.isMyself2() && v2.isMyself2())
            return 1;

        // then host
        if (v1.isHost() && !v2.isHost())
            return -1;
        if (!v1.isHost() && v2.isHost())
            return 1;

        // then presenter
        if (v1.isPresenter() && !v2.isPresenter())
            return -1;
        if (!v1.isPresenter() && v2.isPresenter())
            return 1;

        // then name
        String name1 = v1.getDisplayName();
        String name2 = v2.getDisplayName();
        if (name1 != null && name2 != null) {
            return name1.compareTo(name2);
        }

        return 0;
    }

    private static int compareDefault(SessionParticipant v1, SessionParticipant v2) {
        return compareParticipants(v1, v2);
    }

    /**
     * Returns a drawable id, or -1 when none applies. VoIP is checked before telephony, so a VoIP
     * participant whose MuteState is neither Mute nor Unmute gets -1 and the phone state is never
     * consulted.
     */
    protected int getStatusIcon(SessionParticipant participant, boolean defaultIcon) {
        if (participant.isInVoipChannel()) {
            if (participant.getAudioStatus() == MuteState.Mute) {
                return R.drawable.ic_audio_muted;
            } else if (participant.getAudioStatus() == MuteState.Unmute) {
                return R.drawable.ic_audio_unmuted;
            }
        } else if (participant.isInTelephonySession()) {
            if (participant.isTelephoneMuted()) {
                return R.drawable.ic_phone_muted;
            } else {
                return R.drawable.ic_phone_unmuted;
            }
        }
        return -1;
    }

    /**
     * The first non-null match wins, and the method returns null when nothing matches. The grid
     * placeholder reports SSRC -1, so an id of -1 can return it.
     */
    public SessionParticipant findItemById(long id) {
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            SessionParticipant participant = super.getItem(i);
            if (participant != null && id == participant.getSsrc()) {
                return participant;
            }
        }
        return null;
    }

    public boolean getPlaceholderShown() {
        return this.placeholderShown;
    }

    public void setPlaceholderShown(boolean shown) {
        this.placeholderShown = shown;
    }

    /** Puts the participant in place of the entry of the same roster, in sorted order. */
    public void updateItem(SessionParticipant participant) {
        // Sorting comes last so the entry that was just re-added goes back to its ranked place.
        remove(participant);
        add(participant);
        sortItems();
    }

    /** Redraws every row. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public abstract void sortItems();
}
