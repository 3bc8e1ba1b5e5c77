/*
 * Draws one calendar feed row for a BinderItem. bindEvent first resets every optional view, then
 * fills the start time, avatars, buttons and colors according to whether the binder is a meet or
 * one of two board kinds. showAvatars and addAvatar share the avatarCount counter to stack up to
 * three overlapping avatar cards from the right edge. The row and, for meets, the buttons and
 * action views send clicks to the constructor's listener. The row is tagged with its UserBinder
 * and the buttons with EventTag objects whose type names the chosen action.
 */
package com.belrazo.mepsdk.calendar;

import app.interactor.AppContext;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.FeedPresenter;
import app.res.R;
import items.BinderItem;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import theme.ColorUtils;
import app.util.ImageViewUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.util.TimeUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.MXCoverView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class EventItemHolder extends RecyclerView.ViewHolder {
    public Context context;
    private final View.OnClickListener clickListener;

    public View rootView;
    public TextView titleText;
    public TextView timeText;
    public TextView locationText;
    public TextView statusText;
    public TextView subtitleText;
    public TextView moreCountText;
    public TextView actionText;
    public ImageView actionIcon;
    public RelativeLayout avatarContainer;
    public LinearLayout attachmentRow;
    public MXCoverView coverView;
    public Button primaryButton;
    public Button secondaryButton;
    public View divider;
    public ImageView reminderIcon;

    /**
     * Looks up every child view once, including statusIcon, whose field is declared further down.
     */
    public EventItemHolder(Context context, View view, View.OnClickListener listener) {
        super(view);
        this.context = context;
        this.rootView = view;
        this.clickListener = listener;
        titleText = (TextView) view.findViewById(R.id.title_text);
        timeText = (TextView) view.findViewById(R.id.time_text);
        locationText = (TextView) view.findViewById(R.id.location_text);
        statusText = (TextView) view.findViewById(R.id.status_text);
        subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
        moreCountText = (TextView) view.findViewById(R.id.more_member_text);
        actionText = (TextView) view.findViewById(R.id.action_text);
        actionIcon = (ImageView) view.findViewById(R.id.action_icon);
        avatarContainer = (RelativeLayout) view.findViewById(R.id.avatar_container);
        coverView = (MXCoverView) view.findViewById(R.id.calendar_cover_view);
        attachmentRow = (LinearLayout) view.findViewById(R.id.attchment_row);
        primaryButton = (Button) view.findViewById(R.id.primary_button);
        secondaryButton = (Button) view.findViewById(R.id.secondary_button);
        divider = view.findViewById(R.id.divider_view);
        reminderIcon = (ImageView) view.findViewById(R.id.reminder_icon);
        statusIcon = (AppCompatImageView) view.findViewById(R.id.status_icon);
    }

    /**
     * Side length of one avatar card in dp; it is multiplied by display density to get pixels.
     */
    public final int ITEM_SIZE_DP = 28;
    /**
     * Counts the cards added since the last showAvatars; it serves both as the child index and as
     * the multiplier for each card's right margin.
     */
    private int avatarCount = 0;

    // Add avatar to container on top right
    private void addAvatar(BoardCollaborator member) {
        // A null member adds nothing and does not advance avatarCount, so no gap is left.
        if (member == null) return;
        Context context = avatarContainer.getContext();
        float scale = context.getResources().getDisplayMetrics().density;
        MXAvatarImageView avatarImageView = new MXAvatarImageView(context);
        String cover = FeedPresenter.getAvatarUrl(member);
        avatarImageView.setBorderWidth(2);
        // Teams and groups get a fixed default cover instead of the member's URL and initials.
        if (member.isOwner() || member.isGroupType()) {
            avatarImageView.setAvatarPictureResource(R.drawable.team_default_cover);
        } else {
            avatarImageView.setAvatar(cover, DisplayNames.initialsOfUser(member));
        }
        avatarImageView.setBordered(false);
        // The card wraps the avatar in 4dp rounded corners and a 2dp white stroke, which keeps
        // overlapping avatars apart. Zero elevation on API 21 and above removes its shadow.
        MaterialCardView frameLayout = new MaterialCardView(context);
        frameLayout.setRadius(UiUtils.dpToPx(context, 4));
        frameLayout.setStrokeColor(Color.WHITE);
        frameLayout.setStrokeWidth(UiUtils.dpToPx(context, 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frameLayout.setElevation( 0 );
        }
        frameLayout.addView(avatarImageView);
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams((int) (ITEM_SIZE_DP * scale), (int) (ITEM_SIZE_DP * scale));
        // Each card shifts left by 0.71 of a card width. At density 2 the second card gets
        // (int)(1*28*2*0.71) = 39 px and the third 79 px, so neighbours overlap by about 29
        // percent.
        cardParams.rightMargin = (int) ((double) (avatarCount * ITEM_SIZE_DP * scale) * 0.71);
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frameLayout.setLayoutParams(cardParams);
        // After removeAllViews the index equals the child count, so cards are appended in order
        // and each later one draws above the earlier.
        avatarContainer.addView(frameLayout, avatarCount++);
    }

    private void showAvatars(UserBinder event) {
        // The count comes from getTotalMembers but the drawn avatars come from this list, so the
        // two can differ.
        List<BoardCollaborator> avatars = event.getMembers();
        coverView.setVisibility(View.GONE);
        avatarContainer.setVisibility(View.VISIBLE);
        moreCountText.setVisibility(View.VISIBLE);
        avatarCount = 0;
        int avatarSize = event.getTotalMembers();

        // With 7 members, more_members_count is formatted with 4 and only 3 avatars are drawn;
        // with 3 or fewer the count text is hidden.
        if (avatarSize > 3) {
            moreCountText.setText(AppContext.getFormattedString(R.string.more_members_count, (avatarSize - 3)));
            moreCountText.setVisibility(View.VISIBLE);
            avatarSize = 3;
        } else {
            moreCountText.setVisibility(View.GONE);
        }

        // Old cards must go because the holder is recycled; avatarCount was reset above so margins
        // restart from zero.
        avatarContainer.removeAllViews();
        ViewGroup.LayoutParams layoutParams = avatarContainer.getLayoutParams();
        Context context = avatarContainer.getContext();
        double avatarContainerSize;
        // Width works out as 1 avatar = 28dp, 2 = (int)50.4 = 50dp, 3 = (int)75.6 = 75dp and 0 =
        // 0. Three overlapping cards span about 28 + 2*0.71*28 ≈ 67.8dp, which fits.
        if (avatarSize == 1) {
            avatarContainerSize = ITEM_SIZE_DP;
        } else {
            avatarContainerSize = (int) (avatarSize * ITEM_SIZE_DP * 0.9);
        }
        layoutParams.width = UiUtils.dpToPx(context, (float) avatarContainerSize);
        avatarContainer.setLayoutParams(layoutParams);

        // The container is already sized by now, so a null or empty list leaves it empty but sized
        // for the total.
        if (avatars == null || avatars.isEmpty()) return;

        for (int i = 0; i < avatarSize; i++) {
            // The list may hold fewer entries than getTotalMembers reports; only existing entries
            // are drawn.
            if (i < avatars.size()) {
                BoardCollaborator avatar = avatars.get(i);
                addAvatar(avatar);
            }
        }
    }

    private void clearStrikeThrough() {
        // ANDing with the complement clears only the strike-through bit, so other paint flags stay
        // as they were.
        titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        timeText.setPaintFlags(timeText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        subtitleText.setPaintFlags(subtitleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        locationText.setPaintFlags(locationText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    private void setStrikeThrough() {
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleText.setPaintFlags(subtitleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        locationText.setPaintFlags(locationText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public AppCompatImageView statusIcon;

    /**
     * Accepted look: primary text color on the main lines, secondary color on the subtitle and
     * member count, brand color on the divider.
     */
    private void applyAcceptedColors() {
        int colorPrimary = ColorUtils.getThemeColor(itemView, R.attr.colorTextPrimary);

        int colorFooter = ColorUtils.getThemeColor(itemView, R.attr.colorTextSecondary);

        titleText.setTextColor(colorPrimary);
        timeText.setTextColor(colorPrimary);
        locationText.setTextColor(colorPrimary);
        statusText.setTextColor(colorPrimary);
        subtitleText.setTextColor(colorFooter);
        moreCountText.setTextColor(colorFooter);
        divider.setBackgroundColor(ColorUtils.getThemeColor(itemView, R.attr.colorBrand));
    }

    /**
     * Declined look: every text view and the divider use the disabled color.
     */
    private void applyDeclinedColors() {
        int color = ColorUtils.getThemeColor(itemView, R.attr.colorTextDisabled);
        titleText.setTextColor(color);
        timeText.setTextColor(color);
        locationText.setTextColor(color);
        statusText.setTextColor(color);
        subtitleText.setTextColor(color);
        moreCountText.setTextColor(color);
        divider.setBackgroundColor(color);
    }

    /**
     * requestMessage makes the primary button a request-message action, ahead of join or start,
     * and also forces the accepted colors.
     */
    public void bindEvent(Object item, boolean requestMessage) {
        BinderItem binderItem = (BinderItem) item;
        UserBinder binder = binderItem.getBinder();
        // A missing binder hides the row and returns before any view is reset or rebound.
        if (binder == null) {
            rootView.setVisibility(View.GONE);
            return;
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
        // The binder's display name goes in the location line, while the title line shows the
        // start time.
        locationText.setText(binder.getDisplayName());
        String displayName;
        BoardCollaborator inviter = binder.getBoard();
        // The host name comes from getBoard: an empty user id falls back to default_host_name. It
        // is used only in the subtitles below.
        if (android.text.TextUtils.isEmpty(inviter.getUserId()))
            displayName = context.getResources().getString(R.string.default_host_name);
        else
            displayName = DisplayNames.preferredName(inviter);
        showAvatars(binder);
        long startTime = BinderUtil.getMeetStartTime(binder);
        titleText.setText(DateUtils.formatDateTime(context, startTime, TimeUtils.getDateFlags(context) | DateUtils.FORMAT_SHOW_TIME));
        // Reset block: the holder is reused, so each optional view is hidden and old tags and
        // listeners are cleared; the branches below turn back on only what they need.
        timeText.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        attachmentRow.setVisibility(View.GONE);
        reminderIcon.setVisibility(View.GONE);
        actionIcon.setOnClickListener(null);
        actionText.setOnClickListener(null);
        actionIcon.setTag(null);
        actionText.setTag(null);
        clearStrikeThrough();

        // Set event text
        if (binder.isMeet()) {
            // The end time is read only for meets; the board branches leave the time line hidden.
            long endTime = BinderUtil.getMeetEndTime(binder);
            String timeString;
            // An upcoming or unfinished meet shows "-" plus its end time, read as a range after
            // the start in the title; an ended, outdated meet shows its length instead.
            if (BinderUtil.isNotOutdated(binder) || !binder.isMeetEnded()) {
                timeString = "-" + DateUtils.formatDateTime(context, endTime, TimeUtils.getDateFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            } else {
                // Both times are cut to whole seconds before subtracting. For example, start
                // 1,000,500 ms and end 4,600,900 ms become 1000 s and 4600 s, giving 3600 s, or
                // 3,600,000 ms passed to formatDuration.
                endTime = endTime / 1000;
                startTime = startTime / 1000;
                endTime = endTime - startTime;
                endTime = endTime * 1000;
                timeString = TimeUtils.formatDuration(context, endTime);
            }
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(timeString);

            statusText.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            primaryButton.setOnClickListener(clickListener);
            secondaryButton.setVisibility(View.GONE);
            secondaryButton.setOnClickListener(clickListener);
            // Both action views share one EventTag whose type stays at the int default 0, the same
            // code the start button uses.
            actionIcon.setOnClickListener(clickListener);
            actionText.setOnClickListener(clickListener);
            EventTag btnTag = new EventTag();
            btnTag.event = binder;
            actionIcon.setTag(btnTag);
            actionText.setTag(btnTag);
            actionText.setText(context.getString(R.string.event_action).toUpperCase());
            // Only one primary action is chosen: request message (type 4), else join or return (1
            // or 2) when shouldShowJoinButton allows it, else start (0) when ready to join;
            // otherwise the button stays hidden.
            if (requestMessage) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.request_message);
                EventTag eventTag = new EventTag();
                eventTag.type = 4;
                eventTag.event = binder;
                primaryButton.setTag(eventTag);
            } else if (BinderUtil.shouldShowJoinButton(binder, true, false)) {//show join
                primaryButton.setVisibility(View.VISIBLE);
                EventTag eventTag = new EventTag();
                eventTag.event = binder;
                primaryButton.setTag(eventTag);
                // If this meet's session key is the live one, the button returns to it (type 2)
                // instead of joining (type 1).
                if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                    eventTag.type = 2;
                    primaryButton.setText(R.string.return_to_meet);
                } else {
                    eventTag.type = 1;
                    primaryButton.setText(R.string.join_meet);
                }
            } else if (BinderUtil.isReadyToJoin(binder)) { //show start
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.start_meet);
                EventTag eventTag = new EventTag();
                eventTag.type = 0;
                eventTag.event = binder;
                primaryButton.setTag(eventTag);
            }

            // Set meet record
            if (binder.getMeetRecordBinder() != null) {
                // The attachment row appears only when a recording binder exists.
                attachmentRow.setVisibility(View.VISIBLE);
            } else {
                attachmentRow.setVisibility(View.GONE);
            }

            // Set event status
            if (binder.getRsvpStatus() == 20) {
                // An RSVP status of 20 strikes through title, time, subtitle and location; any
                // other value clears it again.
                setStrikeThrough();
            } else {
                clearStrikeThrough();
            }

            // A started meet, one not yet outdated, or request-message mode gets the accepted
            // colors; anything else is dimmed.
            if (binder.isMeetStarted() || BinderUtil.isNotOutdated(binder) || requestMessage) {
                applyAcceptedColors();
            } else {
                applyDeclinedColors();
            }

            // Set reminder icon
            boolean isMyMeet = inviter.isMyself2();
            // The reminder shows only when the current user is the host, a start is scheduled
            // (greater than 0), no actual start is recorded (0 or less), nobody has joined and the
            // meet is not outdated.
            boolean hasReminder = isMyMeet && (binder.getScheduledStartTime() > 0) && binder.getMeetStartTime() <= 0 && !binder.hasParticipants() && !BinderUtil.isOutdated(binder);
            reminderIcon.setImageResource(R.drawable.ic_reminder);
            reminderIcon.setVisibility(hasReminder ? View.VISIBLE : View.GONE);

            // Set subtitle
            subtitleText.setText(context.getResources().getString(R.string.meet_subtitle, displayName));

        } else if (binder.isBoardType500()) {
            // The isBoardType500 kind gets a brand-tinted status icon and the accepted colors, and
            // isBoardType100 below gets a disabled tint and the declined colors. Both use
            // board_subtitle with the host name.
            statusIcon.setVisibility(View.VISIBLE);
            int color = ColorUtils.getThemeColor(statusIcon, R.attr.colorBrand);
            ImageViewUtils.setImageTint(statusIcon, ColorStateList.valueOf(color));
            applyAcceptedColors();
            subtitleText.setText(context.getResources().getString(R.string.board_subtitle, displayName));

        } else if (binder.isBoardType100()) {
            statusIcon.setVisibility(View.VISIBLE);
            int color = ColorUtils.getThemeColor(statusIcon, R.attr.colorTextDisabled);
            ImageViewUtils.setImageTint(statusIcon, ColorStateList.valueOf(color));
            applyDeclinedColors();
            subtitleText.setText(context.getResources().getString(R.string.board_subtitle, displayName));

        }

        // Row clicks carry the UserBinder as tag while button clicks carry an EventTag, so one
        // listener can tell them apart by the tag's type.
        rootView.setOnClickListener(clickListener);
        rootView.setTag(binder);
    }

    /**
     * Pairs a binder with an action code. The codes set in this file are 0 start, 1 join, 2 return
     * to meet and 4 request message.
     */
    public static class EventTag {
        public UserBinder event;
        public int type;
    }
}
