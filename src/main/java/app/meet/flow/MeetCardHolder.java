/*
 * Binds one meeting card in a feed, taking a UserBinder item and filling its title, date badge,
 * agenda, time range, repeat rule, link, passcode, action buttons, RSVP chip, reminder row and
 * lock banner. bindInfo hands the holder's current item to bindMeeting, which runs each bind step
 * in a fixed order. Records, participants and the creator name are bound only through their own
 * public methods. Taps come back through onClick, which turns each view id, and for the two action
 * buttons the integer tag set by setButtons, into a MeetCardListener callback. The only shared
 * state is the views looked up once in the constructor and the canStartEarly and autoRecord flags
 * set from outside.
 */
package app.meet.flow;

import app.interactor.AppContext;
import app.core.ICalFactory;
import com.google.android.material.snackbar.Snackbar;

import theme.ColorUtils;

import app.action2.FeedItemHolder;

import app.binder2.GroupManager;
import app.binder2.MepCoreManager;

import app.interactor.MyProfileInteractorImpl;

import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.media2.MessageUtils;
import app.media2.SnackbarUtils;

import app.model2.BoardCollaborator;
import app.model2.FileResource;
import app.model2.Group2;
import app.model2.User;
import app.model2.UserBinder;

import app.res.FeatureConfig;
import app.res.R;

import app.util.MeetUtil;
import app.util.TimeUtils2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class MeetCardHolder extends FeedItemHolder<UserBinder> implements View.OnClickListener {

    private static final String TAG = "E";
    public final int limit = 25;


    private final RelativeLayout recordLayout;
    private final LinearLayout recordList;

    /**
     * Set from outside through setCanStartEarly; setButtons reads it to decide whether a
     * not-yet-due meeting gets a Start early button.
     */
    private boolean canStartEarly = false;
    private boolean autoRecord = false;
    private View rootView;
    private View contentView;
    private TextView meetName;
    private TextView meetNameHint;
    private TextView creatorName;
    private RelativeLayout agendaContainer;
    private ExpandableTextView agendaText;
    private TextView timeText;
    private TextView dateText;
    private View repeatContainer;
    private TextView repeatText;
    private TextView linkText;
    private ImageView linkIcon;
    private View linkContainer;
    private View locationContainer;
    private TextView locationText;
    private ImageView shareIcon;
    private TextView modeButton;
    private Button secondaryButton;
    private Button primaryButton;
    private Button tertiaryButton;
    private LinearLayout actionsContainer;
    private RelativeLayout detailsLayout;
    private TextView participantCount;
    private MXCoverView participantCover;
    private TextView monthText;
    private TextView dayText;
    private TextView durationText;
    private View recordRow;
    private View detailsRow;
    private View lockContainer;
    private View actionsBackground;

    /**
     * Receives every user action on the card; each call site checks it for null, so a holder built
     * with no listener ignores taps.
     */
    private final MeetCardListener listener2;

    public interface MeetCardListener {
        // join meet
        void onJoinRequested(boolean earlyStart);

        // play the meet record
        void onRecordPlay(View v, FileResource fr);

        // record settings clicked
        void onRecordMenu(View v, String id);

        // meet link icon clicked
        void onShareClicked(View v);

        // more options clicked button
        void onMoreClicked();

        /**
         * Fired by the primary button when setButtons tagged it 2, which is the Join or Rejoin
         * state for a meeting in progress.
         */
        void onStartClicked();

        /**
         * Fired by the Accept row of the RSVP popup and by the primary button when it is tagged 3,
         * the Start state.
         */
        void onMenuOptionOne();

        /**
         * Fired by the Decline row of the RSVP popup and by the secondary button when it is tagged
         * 4, the Modify state.
         */
        void onMenuOptionTwo();

        /**
         * Fired by a tap on the details area, whose listener is only attached once
         * bindParticipants receives a non-empty list.
         */
        void onDetailsClicked();

        /**
         * Fired by the secondary button when it is tagged 5, the Edit state for repeating or
         * series meetings.
         */
        void onSecondaryActionClicked();

        /**
         * Fired by a tap on the reminder row, which bindRecordRow and bindModeButton may hide or
         * disable.
         */
        void onRecordRowClicked();
    }

    /**
     * Looks up every view once so later binds only change content and visibility; the buttons, the
     * share and link icons, the RSVP chip and the reminder row all route their taps to this
     * holder's onClick.
     */
    public MeetCardHolder(Context context, View rootView, ItemActionListener itemListener, MeetCardListener listener) {
        super(context, rootView, itemListener);

        this.rootView = rootView;
        this.contentView = rootView.findViewById(R.id.content);
        this.meetName = rootView.findViewById(R.id.tv_item_meet_title);
        this.meetNameHint = rootView.findViewById(R.id.tv_item_meet_title_hint);
        this.creatorName = rootView.findViewById(R.id.tv_item_time_meet_creator);

        this.agendaContainer = rootView.findViewById(R.id.agenda_container);
        this.agendaText = rootView.findViewById(R.id.tv_item_agenda);
        // Taps and long presses on the agenda area should not trigger the card's own long-click
        // handling.
        agendaContainer.setLongClickable(false);
        this.timeText = rootView.findViewById(R.id.tv_item_time);
        this.dateText = rootView.findViewById(R.id.tv_item_date);
        this.repeatContainer = rootView.findViewById(R.id.repeat_container);
        this.repeatText = rootView.findViewById(R.id.tv_item_repeat);

        this.linkText = rootView.findViewById(R.id.tv_link);
        this.linkIcon = rootView.findViewById(R.id.imv_item_join);
        this.linkContainer = rootView.findViewById(R.id.meet_link_container);

        this.recordLayout = rootView.findViewById(R.id.ll_meet_record);
        this.recordList = rootView.findViewById(R.id.ll_record_list);

        this.locationContainer = rootView.findViewById(R.id.location_container);
        this.locationText = rootView.findViewById(R.id.tv_item_location);

        this.shareIcon = rootView.findViewById(R.id.imv_item_share);
        shareIcon.setOnClickListener(this);

        this.modeButton = rootView.findViewById(R.id.tv_meet_mode);
        modeButton.setOnClickListener(this);
        this.secondaryButton = rootView.findViewById(R.id.btn_secondary);
        secondaryButton.setOnClickListener(this);
        this.primaryButton = rootView.findViewById(R.id.btn_join_meet);
        primaryButton.setOnClickListener(this);
        this.tertiaryButton = rootView.findViewById(R.id.btn_options);
        tertiaryButton.setOnClickListener(this);

        this.actionsContainer = rootView.findViewById(R.id.cell_item_button_container);
        this.actionsBackground = rootView.findViewById(R.id.actions_background);
        this.detailsLayout = rootView.findViewById(R.id.details_container);
        this.participantCount = rootView.findViewById(R.id.tv_participant_count);

        this.listener2 = listener;

        // A ViewStub can be inflated only once, after which it is removed from the layout, so the
        // date badge is inflated here in the constructor and never again.
        ViewStub selectorStub = rootView.findViewById(R.id.dateContainer);
        selectorStub.setLayoutResource(R.layout.meet_list_date);
        View inflated = selectorStub.inflate();
        this.monthText = inflated.findViewById(R.id.tv_item_time_month);
        this.dayText = inflated.findViewById(R.id.tv_item_time_date);
        this.durationText = rootView.findViewById(R.id.tv_item_join_meet_duration_time);
        this.recordRow = rootView.findViewById(R.id.join_meet_layout);
        recordRow.setOnClickListener(this);
        this.detailsRow = rootView.findViewById(R.id.meet_details_layout);
        // The lock icon never changes, so it is set once here instead of on every bind.
        this.lockContainer = rootView.findViewById(R.id.item_meet_locked);
        ((ImageView)lockContainer.findViewById(R.id.imv_icon)).setImageResource(R.drawable.ic_meet_locked);
        this.participantCover = rootView.findViewById(R.id.iv_attendee_cover);

    }

    /**
     * Shows the plural person count and member avatars; a null or empty list returns at once and
     * leaves the previous count and covers on screen.
     */
    private void updateParticipants(List<User> newParticipants) {
        if (newParticipants == null || newParticipants.isEmpty())
            return;

        if (participantCount != null && newParticipants != null) {
            // The size is passed twice: once to pick the plural form and once as the format
            // argument, so 3 users gives the resource's form for 3 with 3 inserted.
            String numberOfPart = AppContext.getQuantityString(R.plurals.person, newParticipants.size(), newParticipants.size());
            participantCount.setText(numberOfPart);
        }

        CoverLoader.loadMemberCovers(participantCover, newParticipants);
    }

    /**
     * The play button carries its FileResource as its view tag, set in bindRecords, so the record
     * is read back from the tag here.
     */
    private void onItemClick(View v) {
        if (listener2 != null) {
            listener2.onRecordPlay(v, (FileResource) v.getTag());
        }
    }

    /**
     * After telling the listener, the card's own long-click is triggered as well, so whatever the
     * item view does on a long press also runs.
     */
    private void onItemMenuClick(FileResource fr, View v) {
        if (listener2 != null) {
            listener2.onRecordMenu(v, fr.getId());
        }
        itemView.performLongClick();
    }

    /**
     * The id is the adapter row's Integer value returned by getItemId, so 10 is the row labelled
     * Accept and 20 the row labelled Decline; any other id only closes the popup.
     */
    private void onModeSelected(ListPopupWindow popupMenu, AdapterView<?> parent, View view, int position, long id) {
        if (id == 10) {
            if (listener2 != null) {
                listener2.onMenuOptionOne();
            }
        } else if (id == 20) {
            if (listener2 != null) {
                listener2.onMenuOptionTwo();
            }
        }
        popupMenu.dismiss();
    }

    /**
     * Backs the RSVP popup with two fixed values, 10 and 20, which act as both the row data and
     * the row ids.
     */
    private class ModeAdapter extends ArrayAdapter<Integer> {

        ModeAdapter(Context context) {
            super(context, R.layout.simple_popup_row_layout, android.R.id.text1, new Integer[]{10,20});
        }

        /**
         * Measures every item unconstrained and returns the widest one, so the popup can be sized
         * to its content.
         */
        int measureMaxWidth() {
            final FrameLayout measureParent = new FrameLayout(getContext());
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int count = getCount();
            int maxWidth = 0;

            // Views may only be recycled within the same view type, so the cached view is dropped
            // whenever the type changes between positions.
            int prevType = 0;
            View itemView = null;
            for (int position = 0; position < count; position++) {
                final int positionType = super.getItemViewType(position);
                if (positionType != prevType) {
                    itemView = null;
                    prevType = positionType;
                }

                // Measuring uses the base adapter's view, so the labels that the overriding
                // getView sets are not applied during measurement.
                itemView = super.getView(position, itemView, measureParent);

                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = itemView.getMeasuredWidth();
                if (measuredWidth > maxWidth) {
                    maxWidth = measuredWidth;
                }
            }

            return maxWidth;
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the row's Integer, so the stored value itself becomes the id handed to the
            // click listener.
            return (int)getItem(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            long type = getItemId(position);
            // Lets ArrayAdapter inflate or recycle the row first, then replaces its text with a
            // label and shows the check icon only on the row matching the meeting's current RSVP
            // status.
            view = super.getView(position, view, viewGroup);

            TextView textView = view.findViewById(android.R.id.text1);
            ImageView icon = view.findViewById(android.R.id.icon1);
            if (type == 10) {
                textView.setText(R.string.Accept);
                if (((UserBinder)MeetCardHolder.this.item).getRsvpStatus() == 10) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else if (type == 20) {
                textView.setText(R.string.Decline);
                if (((UserBinder)MeetCardHolder.this.item).getRsvpStatus() == 20) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    private void onDetailsClick(View v) {
        if(listener2!= null) {
            listener2.onDetailsClicked();
        }
    }

    /**
     * Fills the month and day badge from the meeting's sort time, not from its start time.
     */
    private void bindCreatedTime(UserBinder meet) {
        Log.i(TAG, "setCreatedTime");
        Calendar calendar = Calendar.getInstance();
        long createdTime = BinderUtil.getMeetSortTime(meet);
        calendar.setTimeInMillis(createdTime);
        // %td gives a two-digit day and %tb the short month name in the default locale, so a sort
        // time on 5 March shows 05 and Mar.
        dayText.setText(String.format("%td", calendar));
        monthText.setText(String.format("%tb", calendar));
    }

    private void bindAgenda(UserBinder meet) {
        Log.i(TAG, "setMeetAgenda");

        String agenda = meet.getMeetAgenda();
        if (agendaText != null) {
            agendaText.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            // The agenda box is hidden for a null or empty agenda and the text is cleared, so a
            // recycled card never shows an earlier meeting's agenda.
            agendaContainer.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Decides whether the link row is visible, which link it shows and what the link icon carries
     * as its tag for the share callback.
     */
    private void bindMeetLink(UserBinder meet) {
        Log.i(TAG, "setMeetLink");

        GroupManager sessionManager = MepCoreManager.getInstance().getSessionManager();
        if (sessionManager != null) {
            Group2 currentOrg = sessionManager.getCurrentGroup();
            // When the session manager exists, the current group's meet-link setting controls
            // visibility; without one the row is always shown.
            linkContainer.setVisibility(currentOrg.isMeetLinkShown() ? View.VISIBLE : View.GONE);
        } else {
            linkContainer.setVisibility(View.VISIBLE);
        }

        String url = null;
        UserBinder currentScheduleSession = MyProfileInteractorImpl.getInstance().getFlowType();
        // Objects.equals also counts the meeting as current when both session keys are null.
        boolean isCurrent = currentScheduleSession != null && Objects.equals(currentScheduleSession.getMeetSessionKey(), meet.getMeetSessionKey());
        if (linkText != null) {
            if (!isCurrent) {
                url = MeetUtil.getMeetUrl(meet);
                linkText.setText(url);
            } else {
                // For the current meeting the link is read from the profile interactor and
                // URL-decoded; if decoding throws, the stack trace is printed and the text keeps
                // its earlier value.
                try {
                    String currentFlowUrl = MyProfileInteractorImpl.getInstance().getFlowName();
                    linkText.setText(URLDecoder.decode(currentFlowUrl, "UTf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (linkIcon != null) {
            if (isCurrent) {
                // The tag is what onShareClicked receives: the current flow name, the built URL
                // for vendor service type 1, or an empty string otherwise.
                linkIcon.setTag(MyProfileInteractorImpl.getInstance().getFlowName());
            } else if (meet.getVendorServiceType() == 1) {
                linkIcon.setTag(url);
            } else {
                linkIcon.setTag("");
            }

            linkIcon.setOnClickListener(this);
        }
    }

    private void bindMeetName(UserBinder meet) {
        Log.i(TAG, "setMeetName");

        if (meetName != null) {
            // The text appearance is reapplied on every bind, and the hint below the title is
            // always hidden.
            meetName.setTextAppearance(context, R.style.TextViewRoboto_Headline4);
            String displayName = meet.getDisplayName();
            meetName.setText(displayName);
        }

        if (meetNameHint != null) {
            meetNameHint.setVisibility(View.GONE);
        }

    }

    private void bindLocation(UserBinder meet) {

        if (locationContainer == null || locationText == null)
            return;
        // Hidden first so that only the passcode branch turns the share icon back on.
        shareIcon.setVisibility(View.GONE);

        if (MeetUtil.canDeleteMeet(meet)) {
            locationContainer.setVisibility(View.VISIBLE);
            String locationStr = AppContext.getResourceString(R.string.Automatically_generated_password);
            locationText.setText(locationStr);
        } else if (MeetUtil.canEditMeet(meet) && !TextUtils.isEmpty(meet.getPassword())) {
            locationContainer.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
            String locationStr = AppContext.getFormattedString(R.string.Passcode_s, meet.getPassword());
            locationText.setText(locationStr);
        } else {
            locationContainer.setVisibility(View.GONE);
        }

    }

    /**
     * timeText receives the medium date of the start, while dateText receives the start-to-end
     * time range built from the RANGE format string.
     */
    private void bindMeetTimes(UserBinder meet) {
        Log.i(TAG, "setMeetTimes");

        long startTime = BinderUtil.getMeetStartTime(meet);
        long endTime = BinderUtil.getMeetEndTime(meet);

        if (timeText != null) {
            String dateStr = DateTimeUtils.formatDateMedium(startTime);
            timeText.setText(dateStr);
        }

        if (dateText != null) {
            // The time-format flags from DialogUtils are combined with FORMAT_SHOW_TIME so both
            // ends of the range are shown as times.
            String startStr = DateUtils.formatDateTime(context, startTime, DialogUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            String endStr = DateUtils.formatDateTime(context, endTime, DialogUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            dateText.setText(AppContext.getFormattedString(R.string.RANGE, startStr, endStr));
        }

        ICalFactory calFactory = AppContext.getInstance().getICalFactory();
        if (calFactory != null) {
            // The repeat row is only updated when the calendar factory exists and the rule parses;
            // otherwise its visibility stays as the previous bind left it.
            RepeatEntity rrule = calFactory.getRepeatParser().parse(meet.getRrule());
            if (rrule != null && repeatText != null) {
                // A frequency type of 0 hides the repeat row; any other type shows the frequency
                // description and an end line.
                if (rrule.getFreqType() != 0) {
                    String freq = BinderUtil.getRepeatDescription(rrule);

                    String end;
                    int endType = rrule.getEndType();
                    // End type 4 shows the localised always string instead of a date; every other
                    // end type reads the rule's end date and formats it with an abbreviated month
                    // and year.
                    if (endType != 4) {
                        long endTime2 = rrule.getEndDate().getTime();
                        end = DateUtils.formatDateTime(context, endTime2, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                    } else {
                        end = context.getString(R.string.always);
                    }

                    // The frequency and the until line are joined with a space and a newline so
                    // they render on two lines.
                    String repeatText2 = freq + " \n" + context.getString(R.string.until_DATE, end);
                    repeatText.setText(repeatText2);
                    repeatContainer.setVisibility(View.VISIBLE);
                } else {
                    repeatContainer.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Shows the lock banner and reshapes the actions background to match: only the top corners are
     * rounded while the banner is shown, and all four otherwise.
     */
    private void bindLockState(UserBinder meet) {
        if (lockContainer != null) {

            BoardCollaborator myself = meet.getBoard();

            float radius = context.getResources().getDimension(R.dimen.list_card_radius0);

            // The banner needs every test to pass: the board entry is the current user, a start is
            // scheduled, the meeting has not actually started, nobody has joined and it is not
            // outdated.
            if (myself.isMyself2() && meet.getScheduledStartTime() > 0 && meet.getMeetStartTime() <= 0 && !meet.hasParticipants() && !BinderUtil.isOutdated(meet)) {
                lockContainer.setVisibility(View.VISIBLE);
                if (actionsBackground != null && actionsBackground.getBackground() != null) {
                    GradientDrawable gradientDrawable = (GradientDrawable) actionsBackground.getBackground();
                    // GradientDrawable takes eight values, an x and y radius for each corner in
                    // the order top-left, top-right, bottom-right, bottom-left, so the zeros
                    // square off the bottom corners.
                    gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
                }
            } else {
                lockContainer.setVisibility(View.GONE);
                if (actionsBackground != null && actionsBackground.getBackground() != null) {
                    GradientDrawable gradientDrawable = (GradientDrawable) actionsBackground.getBackground();
                    gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                }
            }
        }
    }

    /**
     * Builds the RSVP popup anchored to the tapped chip; the width is measured from the adapter
     * before show so the popup fits its widest row.
     */
    private void showModeMenu(View v) {
        ListPopupWindow popupMenu = new ListPopupWindow(context);
        popupMenu.setOnItemClickListener((parent, view, position, id) -> onModeSelected(popupMenu, parent, view, position, id));
        popupMenu.setAnchorView(v);
        ModeAdapter adapter = new ModeAdapter(context);
        popupMenu.setAdapter(adapter);

        int width = adapter.measureMaxWidth();
        popupMenu.setContentWidth(width);
        // A modal popup takes focus and is dismissed by a tap outside it.
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * A null meeting returns before any view is touched, leaving the card showing its previous
     * content.
     */
    private void bindMeeting(UserBinder meet) {
        if (meet == null)
            return;

        bindMeetName(meet);
        bindCreatedTime(meet);
        bindAgenda(meet);
        bindMeetTimes(meet);
        bindMeetLink(meet);
        bindLocation(meet);
        setButtons(meet);
        // bindRecordRow re-enables the reminder row and must run before bindModeButton, which
        // disables it again for a declined meeting; swapping them would leave the row enabled.
        bindRecordRow(meet);
        bindModeButton(meet);
        bindLockState(meet);
    }

    /**
     * Re-runs the button logic for the current item, for when display state changes without a full
     * rebind.
     */
    private void refreshButtons() {
        setButtons(item);
    }

    /**
     * Chooses which of the three buttons show and tags the primary and secondary ones with an
     * integer that onClick turns into a callback; it returns early if any button or the meeting is
     * null.
     */
    public void setButtons(UserBinder meet) {

        if (secondaryButton == null || primaryButton == null || tertiaryButton == null || meet == null)
            return;

        // Both buttons are re-enabled on every call so a recycled card never keeps a disabled
        // state.
        secondaryButton.setEnabled(true);
        primaryButton.setEnabled(true);

       // avatarVisible is inherited from the superclass and updated through setAvatarShown; when
       // it is false all three buttons are hidden.
       if (avatarVisible) {

            // the options button is only offered next to the start early and start buttons
            boolean optionsAllowed = false;
            // The branches are tried in order and the first match wins. The start-early test uses
            // the holder's item, not the meet argument, and passes only when the flag is set and
            // the scheduled start is still in the future.
            if (canStartEarly && item.getScheduledStartTime() > System.currentTimeMillis()) {
                // start early button
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.Start_early);
                primaryButton.setTag(6);
                optionsAllowed = true;

                secondaryButton.setVisibility(View.GONE);

            } else if (BinderUtil.isMeetInProgress(meet)) {

                // join button
                primaryButton.setVisibility(View.VISIBLE);
                // A meeting in progress gets tag 2; the text becomes Rejoin if the live manager
                // reports this session as the current one.
                primaryButton.setText(R.string.Join);
                primaryButton.setTag(2);

                // join
                if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                    primaryButton.setText(R.string.Rejoin);
                } else {
                    primaryButton.setText(R.string.Join);
                }

            } else if (BinderUtil.isReadyToJoin(meet)) {
                // Tag 1 leads to onJoinRequested(false).
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.Join_meet);
                primaryButton.setTag(1);

            } else if (BinderUtil.isStartable(meet)) {

                // A startable meeting gets Start with tag 3 and Modify with tag 4, and allows the
                // options button.
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.Start);
                primaryButton.setTag(3);

                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.Modify);
                secondaryButton.setTag(4);
                optionsAllowed = true;

            } else {

                // No state matched, so there is no primary action; the secondary button is still
                // decided by the edit check below.
                primaryButton.setVisibility(View.GONE);
            }

            // Only when neither options state matched can the secondary button become Edit, so
            // Modify set for a startable meeting is never replaced.
            if (!optionsAllowed) {
                GroupManager sessionManager = MepCoreManager.getInstance().getSessionManager();
                boolean canEdit = sessionManager != null && sessionManager.getCurrentGroup().isScheduleMeetingEnabled();
                Log.d(TAG, "setButtons: canEdit={}", canEdit);
                // Edit, tag 5, needs a repeating or series meeting and an existing session manager
                // whose group allows scheduling; otherwise the secondary button is hidden.
                if (BinderUtil.isRepeatingOrSeries(meet) && canEdit) {
                    // edit button
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(R.string.Edit);
                    secondaryButton.setTag(5);
                } else {
                    secondaryButton.setVisibility(View.GONE);
                }
            }

            // The options button needs both an options state and the item being a scheduled,
            // waiting meeting; a startable meeting that is not waiting shows Start and Modify
            // without it.
            if (!optionsAllowed || !BinderUtil.isScheduledWaiting(item)) {
                tertiaryButton.setVisibility(View.GONE);
            } else {
                tertiaryButton.setVisibility(View.VISIBLE);
            }
        } else {

                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.GONE);
                tertiaryButton.setVisibility(View.GONE);
        }

    }

    /**
     * Only stored; the new value takes effect at the next setButtons call.
     */
    public void setCanStartEarly(boolean canStartEarly) {
        this.canStartEarly = canStartEarly;
    }

    /**
     * A null creator clears the text so a recycled card shows no stale name; otherwise the
     * preferred display name is inserted into the CREATOR_NAME format.
     */
    public void bindCreatorName(BoardCollaborator creator) {

        Log.i(TAG, "setCreatorName");

        if (creator == null) {
            if (creatorName != null)
                creatorName.setText("");
        } else if (creatorName != null) {
            String name = DisplayNames.preferredName(creator);
            creatorName.setText(AppContext.getFormattedString(R.string.CREATOR_NAME, name));
        }
    }

    /**
     * Only stored; nothing shown in this class reads it when binding.
     */
    public void setAutoRecord(boolean autoRecord) {
        this.autoRecord = autoRecord;
    }

    /**
     * Shows the RSVP chip as Attend or Not attending, or hides it, and disables the reminder row
     * for a declined meeting.
     */
    public void bindModeButton(UserBinder meet) {

        boolean canChangeRsvp = false;
        // RSVP can be changed only when the feature is on and the current user's id is found among
        // the board's users; the loop stops at the first match.
        if (FeatureConfig.isRsvpEnabled() && item != null) {
            for (BoardCollaborator collaborator : ((UserBinder) item).getBoardBinder().getUsers()) {
                if (collaborator.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    canChangeRsvp = true;
                    break;
                }
            }
        }

        // The chip is hidden for outdated or unscheduled meetings, for the owner, and for anyone
        // not on the board.
        if (BinderUtil.isOutdated(meet) || meet.isOwner() || !canChangeRsvp || BinderUtil.isUnscheduled(meet)) {

            if (modeButton != null)
                modeButton.setVisibility(View.GONE);

        } else {

            int rsvpStatus = meet.getRsvpStatusIgnoringDismiss(true);

            // Attend shows when the status is 10, or when both the RSVP status and the meeting
            // status are 0. Otherwise 20 shows Not attending, and any other value hides the chip,
            // so a status of 0 with a meeting status of 5 is hidden.
            if (rsvpStatus != 10 && (rsvpStatus != 0 || meet.getStatus() != 0)) {
                if (rsvpStatus == 20) {
                    if (modeButton != null) {
                        modeButton.setText(R.string.Not_attending);
                        modeButton.setVisibility(View.VISIBLE);
                    }
                    if (recordRow != null) {
                        // A declined meeting also disables the reminder row; bindRecordRow turns
                        // it back on at the next bind.
                        recordRow.setEnabled(false);
                    }
                } else {
                    if (modeButton != null) {
                        modeButton.setVisibility(View.GONE);
                    }
                }
            } else {
                if (modeButton != null) {
                    modeButton.setText(R.string.Attend);
                    modeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Not called by bindMeeting, so recordings appear only when this is called separately; it
     * returns early before an item or record area exists.
     */
    public void bindRecords(List<FileResource> records, boolean isAutoRecording) {

        if (recordLayout == null || item == null)
            return;

        // With recordings, the list is cleared and rebuilt with one row per record, so repeated
        // calls do not duplicate rows.
        if (!records.isEmpty()) {

            recordList.removeAllViews();

            recordLayout.setVisibility(View.VISIBLE);
            for (FileResource fr : records) {
                View recordView = LayoutInflater.from(context).inflate(R.layout.adapter_record_item, null);

                TextView recordName = recordView.findViewById(R.id.tv_item_record_name);
                recordName.setTextColor(ColorUtils.getThemeColor(recordName, R.attr.textColorLevel1));

                MaterialButton recordPlay = recordView.findViewById(R.id.imv_item_record_play);
                MaterialButton recordSettings = recordView.findViewById(R.id.btn_record_settings);
                Group2 currentGroup = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
                // The settings button per row follows the current group's recording-sharing
                // setting and is hidden when there is no group.
                recordSettings.setVisibility(currentGroup != null && currentGroup.isMeetRecordingSharingEnabled() ? View.VISIBLE : View.GONE);

                recordName.setText(fr.getDisplayName());
                // The FileResource is kept as the play button's tag so onItemClick can hand it to
                // onRecordPlay.
                recordPlay.setTag(fr);

                recordPlay.setOnClickListener(v -> onItemClick(v));
                recordSettings.setOnClickListener(v -> onItemMenuClick(fr, v));
                // From Android Q on, the name is kept out of the system's automatic dark
                // recolouring when the app is in dark mode, since its colour is already themed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(AppContext.getAppContext())) {
                    recordName.setForceDarkAllowed(false);
                }

                recordList.addView(recordView);
            }
        } else {
            Log.d(TAG, "setMeetRecord: isAutoRecording={}", isAutoRecording);

            // With no recordings, an auto-recording meeting that is not scheduled and active gets
            // a single placeholder row with its buttons hidden and the dimmer level-2 text colour;
            // in every other case the whole area is hidden.
            if (isAutoRecording && !BinderUtil.isScheduledAndActive(item)) {
                recordList.removeAllViews();

                View recordView = LayoutInflater.from(context).inflate(R.layout.adapter_record_item, null);

                TextView recordName = recordView.findViewById(R.id.tv_item_record_name);
                MaterialButton recordPlay = recordView.findViewById(R.id.imv_item_record_play);
                MaterialButton recordSettings = recordView.findViewById(R.id.btn_record_settings);
                recordPlay.setVisibility(View.GONE);
                recordSettings.setVisibility(View.GONE);
                recordName.setTextColor(ColorUtils.getThemeColor(recordName, R.attr.textColorLevel2));
                recordList.addView(recordView);
                recordLayout.setVisibility(View.VISIBLE);
            } else {
                recordLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Controls the reminder row: hidden for guests, otherwise shown only for current, scheduled
     * meetings where the user is an attendee, with text describing the reminder.
     */
    public void bindRecordRow(UserBinder meet) {
        // Guest users get no reminder row
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser()) {
            if (recordRow != null)
                recordRow.setVisibility(View.GONE);
            return;
        }

        // Re-enabled on every bind to undo the disabling bindModeButton applies to declined
        // meetings.
        if (recordRow != null) {
            recordRow.setEnabled(true);

            boolean gone = BinderUtil.isOutdated(meet) || BinderUtil.isUnscheduled(meet) || !MeetUtil.isCurrentUserAttendee(meet);
            recordRow.setVisibility(gone ? View.GONE : View.VISIBLE);
        }

        if (durationText != null) {
            long reminderIntervalMills = meet.getReminderInterval();
            // An interval of -1 or a declined RSVP status of 20 shows the prompt to turn a
            // reminder on; 0 shows that reminders are off; any other value is passed to the
            // duration builder as-is.
            if (reminderIntervalMills != -1 && meet.getRsvpStatus() != 20) {
                if (reminderIntervalMills == 0) {
                    durationText.setText(context.getResources().getString(R.string.Reminder_off));
                } else {
                    durationText.setText(context.getResources().getString(R.string.Reminder_set_ARG1, TimeUtils2.buildDurationString(context.getResources(), reminderIntervalMills)));
                }
            } else {
                durationText.setText(context.getResources().getString(R.string.Turn_on_reminder));
            }
        }
    }

    /**
     * Makes the card's content view visible; no method in this class hides it.
     */
    public void show() {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty list returns early, so the details tap listener and the participant views
     * keep whatever an earlier call set.
     */
    protected void bindParticipants(List<User> participants) {

        if (participants == null || participants.isEmpty()) {
            return;
        }

        if (detailsLayout != null) {
            // The details area only becomes clickable once there are participants to show.
            detailsLayout.setOnClickListener(v -> onDetailsClick(v));
        }

        updateParticipants(participants);
    }

    @Override
    public void bindInfo(int position) {
        super.bindInfo(position);
        // The superclass binds first so the item field is current before bindMeeting reads it.
        bindMeeting(item);
    }

    @Override
    public void onItemSelected(View v, int pos) {

    }

    /**
     * The primary and secondary buttons rely on the integer tag setButtons last stored on them;
     * ids not handled here go to the superclass.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_join_meet) {
            // Tag 2 from the Join state calls onStartClicked, tag 1 joins normally, tag 3 from
            // Start calls onMenuOptionOne, and tag 6 joins with early start; other tags do
            // nothing.
            int index = (int)v.getTag();
            if (index == 2) {
                if (listener2 != null) {
                    listener2.onStartClicked();
                }
            } else if (index == 1) {
                if (listener2 != null) {
                    listener2.onJoinRequested(false);
                }
            } else if (index == 3) {
                if (listener2 != null) {
                    listener2.onMenuOptionOne();
                }
            } else if (index == 6) {
                if (listener2 != null) {
                    listener2.onJoinRequested(true);
                }
            }
        } else if (id == R.id.btn_secondary) {
           // Tag 5 from Edit calls onSecondaryActionClicked and tag 4 from Modify calls
           // onMenuOptionTwo.
           int index = (int)v.getTag();
           if (index == 5) {
               if (listener2 != null) {
                   listener2.onSecondaryActionClicked();
               }
           } else if (index == 4) {
               if (listener2 != null) {
                   listener2.onMenuOptionTwo();
               }
           }
        } else if (id == R.id.btn_options) {
            if (listener2 != null) {
                listener2.onMoreClicked();
            }
        } else if (id == R.id.imv_item_join) {
            if (listener2 != null) {
                listener2.onShareClicked(v);
            }
        } else if (id == R.id.join_meet_layout) {
            if (listener2 != null) {
                listener2.onRecordRowClicked();
            }
        } else if (id == R.id.tv_meet_mode) {
            // The RSVP chip opens the Accept and Decline popup; the chosen row is delivered
            // through onModeSelected.
            showModeMenu(v);
        } else if (id == R.id.imv_item_share) {
            // The share icon passes the item's passcode to MessageUtils and then shows a long
            // Passcode copied snackbar on the card.
            MessageUtils.show(context, item.getPassword());
            SnackbarUtils.showSnackbarFromResId(this.rootView, R.string.Passcode_copied, Snackbar.LENGTH_LONG);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void setAvatarShown(boolean isShown) {
        super.setAvatarShown(isShown);
        // Buttons depend on avatarVisible, so they are recomputed right after the superclass
        // handles the change.
        refreshButtons();
    }
}
