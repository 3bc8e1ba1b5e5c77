/*
 * Shows meeting participants as square grid tiles, plus an optional invite placeholder tile that
 * always sorts after every participant. There are two view types, placeholder and participant.
 * newView inflates the matching layout, caches its child views in a ViewHolder tag and sizes the
 * tile. bindView then fills in the name, role label, invite or mute status and presenter badge.
 * Column width and cover size are computed on the first inflate and reused by every later tile.
 * updatePlaceholder adds the placeholder at construction and on each refresh when the server and
 * the user's role allow inviting.
 */
package com.belrazo.binder.ui.meet.participant;

import app.res.R;
import app.res.MEPClient;

import app.interactor.AppContext;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.binder2.MepCoreManager;
import app.media2.ImageRecycler;
import app.model2.SessionParticipant;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.meet.MeetRoleChecker;

import java.util.Comparator;

public class ParticipantGridAdapter extends BaseParticipantAdapter {
    /**
     * When exactly one side is the placeholder, that side sorts later. For example, comparing the
     * placeholder with myself returns 1, so the placeholder ends up last. Two real participants
     * fall back to compareParticipants.
     */
    private static Comparator<SessionParticipant> placeholderFirstComparator = (v1, v2) -> {
        if (v1 == ParticipantGridAdapter.placeholderItem && v2 != ParticipantGridAdapter.placeholderItem)
            return 1;
        if (v1 != ParticipantGridAdapter.placeholderItem && v2 == ParticipantGridAdapter.placeholderItem)
            return -1;

        return compareParticipants(v1, v2);
    };

    /**
     * A single shared sentinel that rows recognise by reference (==), not by content. Its getSsrc
     * returns -1, so SSRC lookups see a fixed id for it.
     */
    public static final SessionParticipant placeholderItem = new SessionParticipant(null, null, null) {
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    /**
     * Both sizes stay 0 until first computed and are then cached for the adapter's lifetime, so
     * this class does not recompute them after an orientation change.
     */
    private int columnWidth = 0;
    private int coverSize = 0;

    public ParticipantGridAdapter(Context context) {
        super(context);
        updatePlaceholder();
    }

    /**
     * Measures the footer container at the exact column width with unbounded height, then gives
     * the square cover 58% of the remaining height, capped at 128dp. For example, columnWidth
     * 500px with a 100px footer gives space 400 and 0.58*400 = 232px; at density 3 the cap is
     * 384px, so 232 stays. This must run after applyColumnWidth, or it would measure at width 0.
     */
    private void applyCoverSize(Context context, ViewHolder holder) {
        if (coverSize == 0) {
            // calculate the cover size
            holder.contentContainer.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int space = columnWidth - holder.contentContainer.getMeasuredHeight();
            coverSize = Math.min((int) (0.58 * space), UiUtils.dpToPx(context, 128f));
        }

        if (holder.coverView != null) {
            // The params are changed in place during newView, before the tile is attached, so the
            // first layout picks them up.
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) holder.coverView.getLayoutParams();
            params.width = coverSize;
            params.height = coverSize;
        }
    }

    /**
     * Divides the screen height in landscape, or the width in portrait, by 3 on tablets and by 2
     * otherwise, then subtracts 10dp. For example, a 1080px-wide phone in portrait at density 3
     * gets 1080/2 - 30 = 510px. Integer division drops any remainder.
     */
    private void applyColumnWidth(Context context, View convertView) {
        if (columnWidth == 0) {
            if (DialogUtils.isTablet(context)) {
                if (AppContext.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnWidth = (AppContext.getCurrentActivity().getResources().getDisplayMetrics().heightPixels) / 3 - UiUtils.dpToPx(AppContext.getCurrentActivity(), 10f);
                } else {
                    columnWidth = (AppContext.getCurrentActivity().getResources().getDisplayMetrics().widthPixels) / 3 - UiUtils.dpToPx(AppContext.getCurrentActivity(), 10f);
                }
            } else {
                if (AppContext.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnWidth = (AppContext.getCurrentActivity().getResources().getDisplayMetrics().heightPixels) / 2 - UiUtils.dpToPx(AppContext.getCurrentActivity(), 10f);
                } else {
                    columnWidth = (AppContext.getCurrentActivity().getResources().getDisplayMetrics().widthPixels) / 2 - UiUtils.dpToPx(AppContext.getCurrentActivity(), 10f);
                }
            }
        }

        // newView inflates with a null parent, so the XML root's layout params are lost. Setting
        // explicit square AbsListView params here gives every tile the same size.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(columnWidth, columnWidth);
        convertView.setLayoutParams(params);
    }

    /**
     * Expects convertView to come from newView for the same view type, because the holder fields
     * that are filled differ per type.
     */
    @Override
    protected void bindView(View convertView, Context context, int position) {
        SessionParticipant participant = super.getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        int type = getItemViewType(position);

        // Resets the cover background so a recycled tile does not keep one from a previous
        // participant.
        if (holder.coverView != null) {
            holder.coverView.setBackground(null);
        }

        // The placeholder fades to 20% opacity while the shown flag is set and is fully opaque
        // otherwise. It returns before any participant fields are touched, because its holder
        // lacks them.
        if(type == 0 /* placeholder view */) {
            holder.avatarView.setImageResource(R.drawable.placeholder_avatar);
            holder.detailView.setText(R.string.placeholder_label);
            if (getPlaceholderShown()) {
                convertView.setAlpha(0.2f);
            } else {
                convertView.setAlpha(1.0f);
            }
            return;
        }

        convertView.setBackgroundResource(R.drawable.participant_item_bg);
        holder.contentContainer.setBackgroundColor(AppContext.getColor(R.color.participant_footer_bg));
        holder.nameView.setTextColor(AppContext.getColor(R.color.participant_text));

        String name = participant.getDisplayName();

        // An empty or null name shows a fixed string and leaves detailView as it was. Myself with
        // a host or presenter role gets the name_me_format text plus role text. Host and presenter
        // labels are joined with ", " when both hold; for example, a host who also presents shows
        // "Host, Presenter"-style text.
        if (TextUtils.isEmpty(name)) {
            holder.nameView.setText(R.string.empty_name);
        } else if ((participant.isPresenter() || participant.isHost()) && participant.isMyself2()) {
            holder.nameView.setText(AppContext.getFormattedString(R.string.name_me_format, name));
            if (participant.isHost() && participant.isPresenter()) {
                holder.detailView.setText(String.format("%s, %s", AppContext.getResourceString(R.string.host_label), AppContext.getResourceString(R.string.presenter_label)));
            } else {
                holder.detailView.setText(String.format("%s", AppContext.getResourceString(participant.isHost() ? R.string.host_label : R.string.presenter_label)));
            }
            holder.detailView.setVisibility(View.VISIBLE);
        } else if (participant.isHost()) {
            holder.nameView.setText(name);
            if (!participant.isPresenter()) {
                holder.detailView.setText(String.format("%s", AppContext.getResourceString(R.string.host_label)));
            } else {
                holder.detailView.setText(String.format("%s, %s", AppContext.getResourceString(R.string.host_label), AppContext.getResourceString(R.string.presenter_label)));
            }
            holder.detailView.setVisibility(View.VISIBLE);
        } else if (participant.isPresenter()) {
            holder.nameView.setText(name);
            holder.detailView.setText(String.format("%s", AppContext.getResourceString(R.string.presenter_label)));
            holder.detailView.setVisibility(View.VISIBLE);
        } else if (participant.isMyself2()) {
            holder.nameView.setText(AppContext.getFormattedString(R.string.name_me_format, name));
            holder.detailView.setText(AppContext.getResourceString(R.string.participant_label));
            holder.detailView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setText(name);
            holder.detailView.setText(AppContext.getResourceString(R.string.participant_label));
            holder.detailView.setVisibility(View.VISIBLE);
        }

        // Visible by default; the invite branches below may hide it again.
        holder.statusIcon.setVisibility(View.VISIBLE);

        // The invite response decides the status area. Waiting and no-response replace the role
        // text with a waiting or unreachable label, left replaces it with a left label, and any
        // other response shows the mute icon from getStatusIcon.
        SessionParticipant.InviteResponse inviteResponse = participant.getInviteResponse();
        CoverLoader.loadItemCoverDefault(holder.coverView, participant);

        if (inviteResponse == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE) {
            holder.waitingIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.INVISIBLE);
            // State 20 picks the unreachable label instead of the waiting one.
            if (participant.getState() == 20) {
                holder.detailView.setText(R.string.status_unreachable);
            } else {
                holder.detailView.setText(R.string.status_waiting);
            }
        } else if (inviteResponse != SessionParticipant.InviteResponse.NO_RESPONSE && inviteResponse != SessionParticipant.InviteResponse.LEFT) {
            holder.waitingIcon.setVisibility(View.GONE);

            // A result of -1 means no audio or phone state applies, so the icon is hidden but
            // keeps its space (INVISIBLE rather than GONE).
            int statusIcon = getStatusIcon(participant, true);
            if (statusIcon != -1) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setColorFilter(AppContext.getColor(R.color.participant_text));
                holder.statusIcon.setImageResource(statusIcon);
            } else {
                holder.statusIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // No-response and left both show the absent icon, but only no-response also shows the
            // waiting icon. statusIcon stays VISIBLE from the earlier default.
            holder.waitingIcon.setVisibility(inviteResponse == SessionParticipant.InviteResponse.NO_RESPONSE ? View.VISIBLE : View.GONE);
            holder.statusIcon.setImageResource(R.drawable.ic_participant_absent);
            if (inviteResponse == SessionParticipant.InviteResponse.NO_RESPONSE) {
                if (participant.getState() == 20) {
                    holder.detailView.setText(R.string.status_unreachable);
                } else {
                    holder.detailView.setText(R.string.status_waiting);
                }
            } else {
                holder.detailView.setText(R.string.status_left);
            }
        }

        // The holder's muteIcon is the presenter_badge view and shows only for presenters. Its
        // drawable is tinted with the theme's badge_color attribute, which falls back to 0 when
        // the theme does not define it.
        boolean isPresenter = participant.isPresenter();
        holder.muteIcon.setVisibility(isPresenter ? View.VISIBLE : View.INVISIBLE);
        GradientDrawable backgroundGradient = (GradientDrawable) holder.muteIcon.getDrawable();
        if (backgroundGradient != null) {
            backgroundGradient.setColor(com.google.android.material.color.MaterialColors.getColor(convertView, R.attr.badge_color, 0));
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // Runs after the redraw and only ever adds the placeholder; nothing here removes one.
        updatePlaceholder();
    }

    @Override
    public int getItemViewType(int position) {
        SessionParticipant item = super.getItem(position);
        if (item == placeholderItem) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View convertView;
        ViewHolder holder = new ViewHolder();

        int viewType = getItemViewType(position);
        if (viewType == 0) {
            convertView = LayoutInflater.from(context).inflate(R.layout.participant_grid_placeholder, null);
            holder.avatarView = convertView.findViewById(R.id.placeholder_image);
            holder.detailView = convertView.findViewById(R.id.detail_text);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.participant_grid_item, null);
            holder.contentContainer = convertView.findViewById(R.id.content_container);
            holder.coverView = convertView.findViewById(R.id.cover_view);
            holder.statusIcon = convertView.findViewById(R.id.status_icon);
            holder.nameView = convertView.findViewById(R.id.name_text);
            holder.detailView = convertView.findViewById(R.id.detail_text);
            holder.muteIcon = convertView.findViewById(R.id.presenter_badge);
            holder.waitingIcon = convertView.findViewById(R.id.waiting_icon);
        }

        convertView.setTag(holder);
        ImageRecycler.trackView(this, convertView);

        // Column width must be set before applyCoverSize, which measures against it.
        applyColumnWidth(context, convertView);
        if (viewType != 0) {
            applyCoverSize(context, holder);
        }

        return convertView;
    }

    @Override
    public void sortItems() {
        this.sortItems(placeholderFirstComparator);
    }

    /**
     * The placeholder is shown only when the server supports meeting invites and the matching host
     * or attendee invite permission holds. When the branding name equals a fixed value, it is
     * withdrawn again unless SDK callbacks are registered or capability 16 is present.
     */
    public void updatePlaceholder() {
        boolean showPlaceholder = false;

        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean privateConferenceEnabled = MepCoreManager.getInstance().getSessionManager().getConnectionManager().supportsMeetInvite();
        // Requires inviting in meets, plus the invite permission that matches this user: host or
        // attendee.
        if (privateConferenceEnabled &&
                ((MeetRoleChecker.isInviteAllowed() && isHost) || (MeetRoleChecker.attendeeCanInvite() && !isHost))) {
            showPlaceholder = true;
        }

        // if SDK shouldn't show, then hide placeholder here.
        boolean isSdk = "Acme Toolkit".equals(AppContext.getConfig().getBranding().getName());
        if (showPlaceholder && isSdk) {
            // no SDK callbacks registered and feature 16 disabled:
            // hide the placeholder.
            if (LiveMeetManager.getSdkCallbacks() == null &&
                    !MEPClient.hasCapability(16)) {
                showPlaceholder = false;
            }
        }

        // Runs from the constructor and from every refresh, so it can be reached many times in the
        // adapter's life.
        if (showPlaceholder) {
            add(placeholderItem);
        }
    }

    /**
     * Per-tile cache of child views, stored as the tile's tag. Placeholder tiles fill only
     * avatarView and detailView and leave the other fields null.
     */
    private static class ViewHolder {
        public View contentContainer;
        public MXCoverView coverView;
        public ImageView avatarView;
        public TextView nameView;
        public TextView detailView;
        public ImageView muteIcon;
        public ImageView statusIcon;
        public ImageView waitingIcon;
    }
}
