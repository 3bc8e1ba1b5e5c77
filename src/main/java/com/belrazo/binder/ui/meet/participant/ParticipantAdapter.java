/*
 * Feeds a grouped recycler list of meeting participants, split into up to three sections: people
 * waiting for the host to admit them, people in the session, and invitees who have not joined or
 * have left. Every mutator takes the lock, changes the one participant list, then calls
 * rebuildGroups. That method sorts the list with compareParticipants and redistributes it into
 * three ParticipantGroup objects, and notifyDataSetChanged then redraws. The overridden header,
 * child and layout methods describe those groups to the grouped adapter base class, and the bind
 * methods fill each row from the participant's flags. Row and admit-all clicks go to the single
 * ParticipantListener, and a Handler posts delayed resets that end talking animations on speaker
 * icons.
 */
package com.belrazo.binder.ui.meet.participant;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.Roster;

import app.media2.FeedPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.model2.SessionParticipant;

import app.interactor.MyProfileInteractorImpl;

import app.interactor.AppContext;
import theme.ColorUtils;
import app.config.BooleanResourceCache;
import app.contact.ContactInfo;
import app.workflow.WaitingUserStatus;

public class ParticipantAdapter extends GroupedRecyclerAdapter {
    /**
     * Shared by every instance and delegates to compareParticipants through compareByOrder, so
     * changing that method's order changes every rebuild.
     */
    private static Comparator<SessionParticipant> sortComparator =
            (participant, other) -> ParticipantAdapter.compareByOrder(participant, other);
    /**
     * Rebuilt from scratch by rebuildGroups. It holds either no groups, after a null or empty
     * participant list, or exactly three in type order 1, 2, 3, any of which may have an empty
     * list.
     */
    private List<ParticipantGroup> groups = new ArrayList<>();
    /**
     * Guards participants and groups in every mutator. It is still held when rebuildGroups calls
     * sortParticipants, which takes it again; Java monitors are reentrant, so this does not block.
     */
    protected final Object lock = new Object();
    /**
     * The master list. rebuildGroups adopts the list it is handed rather than copying it, so after
     * that call the caller's list is the one sorted and edited in place here. Entries can fall
     * into no group at all, yet findParticipantById still finds them.
     */
    private List<SessionParticipant> participants = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter; every data change clears all of its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * May be null, in which case row and header clicks do nothing.
     */
    private ParticipantListener listener;
    /**
     * Set only by setSearchResults; matching against it sets speaking flags rather than filtering
     * the list.
     */
    private List<SessionParticipant> searchResults;

    public ParticipantAdapter(Context context) {
        super(context);
    }

    @Override
    public int getHeaderLayout(int groupType) {
        // Only the waiting group (type 1) has its own header layout, which carries the admit-all
        // button; in-session and invitee headers share the plain group layout.
        switch (groupType) {
            // waiting for approval
            case 1:
                return R.layout.item_meetmgmt_waiting_group;
            default:
                return R.layout.item_meetmgmt_group;
        }
    }

    @Override
    public int getChildLayout(int childType) {
        // Child types come from getChildViewType; an unrecognized type yields 0, meaning no layout
        // resource.
        switch (childType) {
            // waiting for approval
            case 4:
                return R.layout.item_meetmgmt_waiting;
            // in session
            case 5:
                return R.layout.item_meetmgmt_participant;
            // invitees
            case 6:
                return R.layout.item_meetmgmt_child_invited;
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        // we will have no footers
        return false;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        // The group's type doubles as the header view type, so its values 1, 2 and 3 drive both
        // getHeaderLayout and getChildViewType.
        return groups.get(groupPosition).getType();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<SessionParticipant> participants = groups.get(groupPosition).getParticipants();
        return participants == null ? 0 : participants.size();
    }

    /**
     * Maps group types to child types: 1 → 4 (waiting), 2 → 5 (in session), 3 → 6 (invitees). Any
     * other group type gives 0, which getChildLayout also answers with 0.
     */
    @Override
    public int getChildViewType(int groupPosition, int position) {
        int groupType = getHeaderViewType(groupPosition);
        if (groupType == 1) {
            return 4;
        }

        if (groupType == 2) {
            return 5;
        }

        if (groupType == 3) {
            return 6;
        }

        return 0;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        List<SessionParticipant> participants = groups.get(groupPosition).getParticipants();
        // rebuildGroups always builds all three groups, so an empty one is hidden by having no
        // header; with no children, nothing of it is shown.
        return !participants.isEmpty();
    }

    public boolean isChildSelectable(int groupPosition) {
        return false;
    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition) {
        ParticipantGroup group = groups.get(groupPosition);
        int groupType = getHeaderViewType(groupPosition);
        if (groupType == 1) {
            TextView view = (TextView) holder.getView(R.id.item_meet_mgmt_group_title);
            view.setText(group.getTitle());
            Button button = (Button) holder.getView(R.id.item_meet_mgmt_btn_approve_all);
            button.setText(R.string.admit_to_meet);
            // Admit-all is hidden for a single waiting person, whose row already has its own
            // accept button. With two or more waiting, it appears and hands the whole group to the
            // listener.
            button.setVisibility(group.getParticipants().size() > 1 ? View.VISIBLE : View.GONE);
            button.setOnClickListener((View v) -> onGroupActionClick(group, v));
        } else {
            // The plain group layout may lack the title view, so the text is set only when that
            // view is present.
            if (((TextView) holder.getView(R.id.item_meet_mgmt_group_title)) != null) {
                holder.setText(R.id.item_meet_mgmt_group_title, group.getTitle());
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition) {
        // we will have no footers
    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int position) {
        // Position here is the child index within the group, not the flattened adapter position.
        final SessionParticipant participant = (SessionParticipant) groups.get(groupPosition).getParticipants()
                .get(position);
        int childType = getChildViewType(groupPosition, position);
        if (participant != null) {
            final MXRosterAvatarView avatarView = (MXRosterAvatarView) holder.getView(R.id.item_meet_mgmt_avatar);
            // Without the avatar view the method returns early, and the recycled row keeps
            // whatever it showed last.
            if (avatarView == null) {
                return;
            }

            // True when the participant has no email; the invitee, waiting and in-session branches
            // below use it to decide whether to show Unknown.
            boolean emptyName = TextUtils.isEmpty(participant.getEmail());
            TextView nameView = (TextView) holder.getView(R.id.item_meet_mgmt_txt_username);
            TextView statusView = (TextView) holder.getView(R.id.item_meet_mgmt_txt_status);
            // Unidentified participants get the generic guest avatar and no status line, and they
            // skip the avatar lookup and the camera icon.
            if (participant.isUnidentified()) {
                String username = participant.getName();
                nameView.setText(TextUtils.isEmpty(username) ? AppContext.getResourceString(R.string.Noname) : username);
                avatarView.setAvatarPictureResource(R.drawable.avatar_guest);
                // now set the status
                statusView.setVisibility(View.GONE);
            } else {
                String url = null;
                // Without an email, the avatar comes from a Uri, which may be null and then leaves
                // url null. With an email, a URL string is fetched directly. The display name goes
                // along to setAvatar either way.
                if (TextUtils.isEmpty(participant.getEmail())) {
                    final Uri uri = FeedPresenter.getAvatarUri(participant);
                    if (uri != null) {
                        url = uri.toString();
                    }
                } else {
                    url = FeedPresenter.getAvatarUrl(participant);
                }
                avatarView.setAvatar(url, ContactInfo.displayNameOf(participant));
                String username = participant.getName();

                ImageView featView = (ImageView) holder.getView(R.id.item_meet_mgmt_feat_camera);
                if (featView != null) {
                    // The camera icon shows only when the feature flag is on, the own profile has
                    // loaded, and the row is not the current user, compared by user id against
                    // getFlowId. A layout without the view skips this check.
                    if (BooleanResourceCache.getInstance().isEnabled(R.bool.participantCameraEnabled)
                            && MyProfileInteractorImpl.getInstance().isLoaded()
                            && !participant.getUserId().equals(MyProfileInteractorImpl.getInstance().getFlowId())) {
                        featView.setVisibility(View.VISIBLE);
                    } else {
                        featView.setVisibility(View.GONE);
                    }
                }

                // Name precedence: an empty name shows Noname, a guest's name is wrapped by the
                // Guest_ format string, and anyone else shows the raw name.
                if (TextUtils.isEmpty(username)) {
                    nameView.setText(R.string.Noname);
                } else {
                    if (participant.isGuestUser()) {
                        // a guest
                        nameView.setText(AppContext.getFormattedString(R.string.Guest_, username));
                    } else {
                        nameView.setText(username);
                    }
                }
            }

            // Invitee rows are drawn at half opacity and never show the phone indicators.
            if (childType == 6) {
                // invitees
                avatarView.setAlpha(0.5f);
                nameView.setAlpha(0.5f);
                statusView.setAlpha(0.5f);
                // a guest (who has no email) keeps the name it typed, as in the other groups
                if (emptyName && !participant.isGuestUser()) {
                    nameView.setText(AppContext.getResourceString(R.string.Unknown));
                }
                if (participant.getState() == 20) {
                    statusView.setText(R.string.Reconnecting);
                } else {
                    statusView.setText(AppLifecycle.getEmail(participant));
                }

                holder.getView(R.id.item_meet_mgmt_txt_onphone).setVisibility(View.GONE);

                holder.getView(R.id.item_meet_mgmt_img_onphone).setVisibility(View.GONE);
            } else if (childType == 4) {
                // waiting for approval
                if (!emptyName || participant.isGuestUser()) {
                    // The waiting row's status is the email for anyone with one and for guests.
                    // Otherwise it is Unknown, followed by a comma and the phone number when there
                    // is one.
                    statusView.setText(AppLifecycle.getEmail(participant));
                } else {
                    if (!TextUtils.isEmpty(participant.getPhoneNumber())) {
                        statusView.setText(String.format("%s, %s", AppContext.getResourceString(R.string.Unknown),
                                participant.getPhoneNumber()));
                    } else {
                        statusView.setText(R.string.Unknown);
                    }
                }

                MaterialButton btnAccept = (MaterialButton) holder.getView(R.id.item_meet_mgmt_btn_accept);
                MaterialButton btnMore = (MaterialButton) holder.getView(R.id.item_meet_mgmt_ib_more);
                // Accept sends this one person through onItemSecondaryClick, which wraps it in a
                // one-element list; the more button sends the participant alone to
                // onParticipantAction.
                btnAccept.setOnClickListener((View v) -> onItemSecondaryClick(participant, v));
                btnMore.setOnClickListener((View v) -> onItemActionClick(participant, v));

                View itemDivider = holder.getView(R.id.item_meet_mgmt_invited_item_divider);
                View bottomDivider = holder.getView(R.id.item_meet_mgmt_invited_bottom_divider);
                // Only the last waiting row shows the bottom divider. With three waiting, position
                // 2 gets the bottom divider and positions 0 and 1 the item divider.
                if (position == (getChildrenCount(groupPosition) - 1)) {
                    bottomDivider.setVisibility(View.VISIBLE);
                    itemDivider.setVisibility(View.GONE);
                } else {
                    bottomDivider.setVisibility(View.GONE);
                    itemDivider.setVisibility(View.VISIBLE);
                }
            } else {
                // The in-session status joins up to three parts in this order: Unknown (no email
                // and not a guest), Dialing, and mute. A non-guest with no email who is dialing
                // and muted reads "Unknown, Dialing, mute". The same person, unmuted and not
                // dialing, reads Unknown plus the phone number, or just Unknown.
                boolean showUnknownName = emptyName && !participant.isGuestUser();
                if (participant.isDialing()) {
                    statusView.setVisibility(View.VISIBLE);
                    if (!participant.isMuted()) {
                        if (showUnknownName) {
                            statusView.setText(String.format("%s, %s",
                                    AppContext.getResourceString(R.string.Unknown),
                                    AppContext.getResourceString(R.string.Dialing)));
                        } else {
                            statusView.setText(String.format("%s",
                                    AppContext.getResourceString(R.string.Dialing)));
                        }
                    } else {
                        if (showUnknownName) {
                            statusView.setText(String.format("%s, %s, %s",
                                    AppContext.getResourceString(R.string.Unknown),
                                    AppContext.getResourceString(R.string.Dialing),
                                    AppContext.getResourceString(R.string.mute)));
                        } else {
                            statusView.setText(String.format("%s, %s",
                                    AppContext.getResourceString(R.string.Dialing),
                                    AppContext.getResourceString(R.string.mute)));
                        }
                    }
                } else if (participant.isMuted()) {
                    statusView.setVisibility(View.VISIBLE);
                    if (showUnknownName) {
                        statusView.setText(String.format("%s, %s",
                                AppContext.getResourceString(R.string.Unknown),
                                AppContext.getResourceString(R.string.mute)));
                    } else {
                        statusView.setText(String.format("%s",
                                AppContext.getResourceString(R.string.mute)));
                    }
                } else {
                    if (showUnknownName) {
                        if (!TextUtils.isEmpty(participant.getPhoneNumber())) {
                            statusView.setText(String.format("%s, %s",
                                    AppContext.getResourceString(R.string.Unknown),
                                    participant.getPhoneNumber()));
                        } else {
                            statusView.setText(R.string.Unknown);
                        }
                    } else {
                        statusView.setText(AppLifecycle.getEmail(participant));
                    }
                }

                holder.getView(R.id.item_meet_mgmt_btn_icon).setVisibility(View.VISIBLE);
                // The tag records which participant this recycled row currently shows.
                // resetIconAnimation compares against it, so a late reset does not repaint a row
                // now bound to someone else.
                holder.getView(R.id.item_meet_mgmt_btn_icon).setTag(R.id.item_meet_mgmt_btn_icon, participant);
                if (participant.isInTelephonySession() || participant.isInVoipChannel()) {
                }

                // A -1 from getIconResource means no icon applies. The view is made invisible
                // rather than gone, so the row keeps its space.
                if (getIconResource(participant, false) == -1) {
                    ((ImageView) holder.getView(R.id.item_meet_mgmt_btn_icon)).setVisibility(View.INVISIBLE);
                } else {
                    final ImageView iconView = (ImageView) holder.getView(R.id.item_meet_mgmt_btn_icon);
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(getIconResource(participant, false));
                    Drawable drawable = iconView.getDrawable();
                    if (!participant.isActiveSpeaker()) {
                        // LightingColorFilter multiplies the RGB channels by zero and adds the
                        // theme icon colour, flattening the icon to that colour while keeping
                        // alpha; only the active speaker keeps the drawable's own colours.
                        drawable.setColorFilter(new LightingColorFilter(0xFF000000,
                                ColorUtils.getThemeColor(iconView, R.attr.iconColor)));
                    }
                    // Only an AnimationDrawable is started or stopped. It runs while the speaking
                    // flag is set and is stopped otherwise, so a recycled row does not keep
                    // animating.
                    if (drawable instanceof AnimationDrawable) {
                        if (participant.isSpeaking()) {
                            ((AnimationDrawable) drawable).start();
                            // After 1010 ms the talking animation is swapped for the static status
                            // icon. A pending reset leaves the row alone once it has been bound to
                            // another participant.
                            handler.postDelayed(() -> resetIconAnimation(participant, iconView), 1010);
                        } else {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * The clicked view is not used; only the participant is forwarded, and only when a listener is
     * set.
     */
    private void onItemActionClick(SessionParticipant p, View view) {
        if (listener != null) {
            listener.onParticipantAction(p);
        }
    }

    /**
     * Wrapping the single participant in a list lets accepting one row and admitting a whole group
     * reach the same listener method.
     */
    private void onItemSecondaryClick(SessionParticipant p, View view) {
        if (listener != null) {
            List<SessionParticipant> participants = new ArrayList<>(0);
            participants.add(p);
            listener.onParticipantsAction(participants);
        }
    }

    /**
     * Runs on the handler 1010 ms after a speaking row was bound, and does nothing if the flag was
     * already cleared. The speaking flag is cleared before the tag check, even when the row has
     * since been rebound, so the participant will not animate on its next bind unless something
     * sets it again. The repaint uses getStatusIcon, not getIconResource, tinted like a
     * non-speaker.
     */
    private void resetIconAnimation(SessionParticipant participant, ImageView imageButton) {
        if (participant.isSpeaking()) {
            participant.setSpeaking(false);
            if (imageButton.getTag(R.id.item_meet_mgmt_btn_icon) != participant) {
                return;
            }
            imageButton.setImageResource(this.getStatusIcon(participant));
            imageButton.getDrawable().setColorFilter(new LightingColorFilter(
                    0xFF000000, ColorUtils.getThemeColor(imageButton, R.attr.iconColor)));
        }
    }

    private void onGroupActionClick(ParticipantGroup g, View view) {
        if (listener != null) {
            // rebuildGroups builds fresh lists each time, so the list handed over here is not
            // changed by later rebuilds.
            listener.onParticipantsAction(g.getParticipants());
        }
    }

    /**
     * Sort order: guests first, then dialing, then muted, then isPresenterRole, then name ignoring
     * case. Nameless entries sort after named ones and compare as equal among themselves.
     */
    static int compareParticipants(SessionParticipant p1, SessionParticipant p2) {
        if (p1.isGuestUser() && !p2.isGuestUser()) {
            return -1;
        }
        if (!p1.isGuestUser() && p2.isGuestUser()) {
            return 1;
        }
        if (p1.isDialing() && !p2.isDialing()) {
            return -1;
        }
        if (!p1.isDialing() && p2.isDialing()) {
            return 1;
        }

        if (p1.isMuted() && !p2.isMuted()) {
            return -1;
        }
        if (!p1.isMuted() && p2.isMuted()) {
            return 1;
        }

        if (isPresenterRole(p1) && !isPresenterRole(p2)) {
            return -1;
        }
        if (!isPresenterRole(p1) && isPresenterRole(p2)) {
            return 1;
        }
        // Names compare lowercased: "alpha" sorts before "Beta", where a case-sensitive comparison
        // would put "Beta" first because 'B' is below 'a'.
        String name1 = p1.getName();
        String name2 = p2.getName();
        if (name1 != null && name2 != null) {
            return name1.toLowerCase().compareTo(name2.toLowerCase());
        } else {
            return name1 == null ? (name2 == null ? 0 : 1) : -1;
        }
    }

    /**
     * True for an unmuted VoIP participant, or for a telephony participant who is not the
     * presenter. A muted VoIP participant who is not in telephony is false.
     */
    public static boolean isPresenterRole(SessionParticipant p) {
        if (p.isInVoipChannel() && !p.isMuted()) {
            return true;
        }
        return p.isInTelephonySession() && !p.isPresenter();
    }

    /** True when both times are unset, or both are set to the same instant. */
    public static boolean isSameTime(java.util.Date a, java.util.Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getTime() == b.getTime();
    }

    /**
     * Serves only as the target of sortComparator's lambda.
     */
    private static int compareByOrder(SessionParticipant p1, SessionParticipant p2) {
        return compareParticipants(p1, p2);
    }

    /**
     * The static icon shown after a talking animation ends. VoIP is checked first and gets the
     * green speaker, telephony gets the plain speaker, and anyone else gets -1.
     */
    protected int getStatusIcon(SessionParticipant p) {
        if (p.isInVoipChannel()) {
            return R.drawable.ic_speaker_green;
        }
        if (p.isInTelephonySession()) {
            return R.drawable.speaker;
        }
        return -1;
    }

    /**
     * Scans the full list, groupless entries included, and returns the first match or null.
     * TextUtils.equals treats two nulls as equal, so a null pid matches an entry with a null id.
     */
    public SessionParticipant findParticipantById(String pid) {
        SessionParticipant ret = null;
        int count = participants.size();
        for (int i = 0; i < count; i++) {
            SessionParticipant tmp = participants.get(i);
            if (tmp != null && TextUtils.equals(pid, tmp.getId())) {
                ret = tmp;
                break;
            }
        }
        return ret;
    }


    /**
     * Translates a flattened adapter position through the base class's group and child index
     * mapping; header positions yield null.
     */
    public SessionParticipant getItemAt(int position) {
        // 2 is the child item type
        if (getItemType(position) == 2) {
            int gp = getGroupIndex(position);
            int cp = getChildIndex(gp, position);
            return (SessionParticipant) groups.get(gp).getParticipants().get(cp);
        }
        return null;
    }

    /**
     * VoIP is checked before telephony. For VoIP, an audio status other than Mute or Unmute falls
     * through to -1. The talking variants need both isSpeaking and isActiveSpeaker, the pair
     * setSearchResults sets together. A telephony presenter gets the presenter icon whatever their
     * speaking state.
     */
    protected int getIconResource(SessionParticipant p, boolean selected) {
        if (p.isInVoipChannel()) {
            if (p.getAudioStatus() == Roster.MuteState.Mute) {
                return R.drawable.ic_mic_mute;
            } else if (p.getAudioStatus() == Roster.MuteState.Unmute) {
                if (p.isSpeaking() && p.isActiveSpeaker()) {
                    return R.drawable.ic_mic_on;
                }
                return R.drawable.ic_speaker_green;
            }
        } else if (p.isInTelephonySession()) {
            if (p.isPresenter()) {
                return R.drawable.presenter_white;
            }
            if (p.isSpeaking() && p.isActiveSpeaker()) {
                return R.drawable.speaker_talking;
            }
            return R.drawable.speaker;
        }
        return -1;
    }

    /**
     * Sorting happens before grouping, so each group keeps compareParticipants order. The first
     * matching branch wins, so each participant lands in at most one group. Anyone matching no
     * branch stays in the list but is shown nowhere. A null or empty list leaves no groups.
     * Callers in this class hold the lock.
     */
    public void rebuildGroups(List<SessionParticipant> participants) {
        this.participants = participants;
        sortParticipants(sortComparator);
        this.groups.clear();
        List<SessionParticipant> participantsList = new ArrayList<>();
        List<SessionParticipant> waiting = new ArrayList<>();
        List<SessionParticipant> inviting = new ArrayList<>();
        if (this.participants != null && !this.participants.isEmpty()) {
            for (SessionParticipant p : this.participants) {
                // When this user is not the host, pending participants fall through to the invite
                // checks instead of the waiting group.
                if (LiveMeetManager.getInstance().isHost() && p.getWaitingUserStatus() == WaitingUserStatus.pending) {
                    waiting.add(p);
                } else if (p.getInviteResponse() == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE
                        || p.getInviteResponse() == SessionParticipant.InviteResponse.NO_RESPONSE
                        || p.getInviteResponse() == SessionParticipant.InviteResponse.LEFT) {
                    inviting.add(p);
                } else if (p.getInviteResponse() == SessionParticipant.InviteResponse.JOINED
                        && p.getWaitingUserStatus() == WaitingUserStatus.none) {
                    participantsList.add(p);
                }
            }
            // All three groups are added even when empty; hasHeader hides the empty ones.
            List<ParticipantGroup> groups = new ArrayList<>();
            // group types: 1 waiting for approval, 2 in session, 3 invitees
            groups.add(new ParticipantGroup(1,
                    AppContext.getResourceString(R.string.meet_mgmt_waiting_for_approval),
                    waiting));
            groups.add(new ParticipantGroup(2,
                    AppContext.getResourceString(R.string.In_Session),
                    participantsList));

            groups.add(new ParticipantGroup(3,
                    AppContext.getResourceString(R.string.meet_mgmt_invitees),
                    inviting));
            this.groups.addAll(groups);
        }
    }

    /**
     * Appends without checking ids, so adding someone already present gives two entries. Clearing
     * the handler drops every pending icon reset before the redraw, and rebinding then posts fresh
     * ones for rows still flagged as speaking.
     */
    public void addParticipants(List<SessionParticipant> participants) {
        synchronized (lock) {
            this.participants.addAll(participants);
            rebuildGroups(this.participants);
            // remove any left over teasing animations
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Same path as addParticipants, for one entry.
     */
    public void addParticipant(SessionParticipant participant) {
        synchronized (lock) {
            this.participants.add(participant);
            rebuildGroups(this.participants);
            // remove any left over teasing animations
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    /**
     * this removes a list from the adapter
     *
     * @param participants list of participants
     */
    public void removeParticipants(List<SessionParticipant> participants) {
        // Matches by id, so the passed objects need not be the ones held. Every entry with a
        // matching id is removed, duplicates included, and ids not present are ignored.
        synchronized (lock) {
            for (SessionParticipant p : participants) {
                Iterator<SessionParticipant> pi2 = this.participants.iterator();
                while (pi2.hasNext()) {
                    SessionParticipant p2 = pi2.next();
                    if (p2.getId().equals(p.getId())) {
                        pi2.remove();
                    }
                }
            }
            rebuildGroups(this.participants);
            // remove any left over teasing animations
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    /**
     * this removes a participant from the adapter
     *
     * @param participant participant to remove
     */
    public void removeParticipant(SessionParticipant participant) {
        // Every entry sharing the participant's id is removed, not just the first.
        synchronized (lock) {
            Iterator<SessionParticipant> pi = participants.iterator();
            while (pi.hasNext()) {
                SessionParticipant p = pi.next();
                if (p.getId().equals(participant.getId())) {
                    pi.remove();
                }
            }
            rebuildGroups(participants);
            // remove any left over teasing animations
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    /**
     * A null list changes nothing. Otherwise each participant is marked both active speaker and
     * speaking exactly when its id appears in the results, and cleared otherwise, so an empty list
     * clears everyone. With results {A} and participants A and B, A's row is rebound untinted with
     * any talking icon its audio state allows, and its animation starts. B's row is tinted. After
     * 1010 ms, resetIconAnimation clears A's speaking flag and leaves its active speaker flag set.
     */
    public void setSearchResults(List<SessionParticipant> searchResults) {
        synchronized (lock) {
            if (searchResults != null) {
                this.searchResults = searchResults;
                for (SessionParticipant p : participants) {
                    boolean found = false;
                    for (SessionParticipant p2 : this.searchResults) {
                        if (p.getId().equals(p2.getId())) {
                            found = true;
                        }
                    }
                    p.setActiveSpeaker(found);
                    p.setSpeaking(found);
                }
                rebuildGroups(participants);
                // remove any left over teasing animations
                handler.removeCallbacksAndMessages(null);
                this.notifyDataSetChanged();
            }
        }
    }

    /** Puts the participant in place of the entry with its roster id and redraws. */
    public void updateItem(SessionParticipant participant) {
        synchronized (lock) {
            for (int i = 0; i < participants.size(); i++) {
                if (participants.get(i).getId().equals(participant.getId())) {
                    participants.set(i, participant);
                }
            }
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    public void setListener(ParticipantAdapter.ParticipantListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the shared list in place; a null list is skipped.
     */
    public void sortParticipants(Comparator<SessionParticipant> comparator) {
        synchronized (lock) {
            if (participants != null) {
                Collections.sort(participants, comparator);
            }
        }
    }

    /**
     * Regroups and redraws without changing the list, which picks up participant fields changed in
     * place, such as invite response or waiting status.
     */
    public void refresh() {
        synchronized (lock) {
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            this.notifyDataSetChanged();
        }
    }

    /**
     * onParticipantsAction receives either a one-element list from a row's accept button or a
     * whole waiting group from admit-all, so both cases arrive through the same call.
     */
    public interface ParticipantListener {
        /**
         * take action for the participant
         *
         * @param p
         */
        void onParticipantAction(SessionParticipant p);

        /**
         * take action for this group of participants
         *
         * @param participants
         */
        void onParticipantsAction(List<SessionParticipant> participants);
    }

    /** Logs an error under the tag. */
    public static void error(String tag, String message) {
        com.belrazo.util.Log.e(tag, message);
    }
}
