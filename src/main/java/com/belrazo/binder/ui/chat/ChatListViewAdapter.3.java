package com.belrazo.binder.ui.chat;

import adapter.BaseListAdapter;

import app.res.R;
import resources.Colors;
import resources.Drawables;
import resources.Ids;
import resources.Strings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.util.Log;

import common.ResourceHelper;
import app.res.FeatureFlags;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;

import formatter.FeedFormatter;
import formatter.StepType;

import helpers.FeedTextHelper;
import helpers.StepHelper;
import helpers.TimeFormatter;
import helpers.TodoHelper;
import helpers.UserHelper;

import app.contact.ChatItem;
import chatmodel.PlayState;
import java.util.ArrayList;
import java.util.List;

import model.Assignee;
import model.BaseObject;
import app.model2.Feed;
import model.FeedTarget;
import app.model2.FileItem;
import model.MediaContent;
import model.Member;
import model.Reference;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.TransactionStep;
import app.model2.User;
import app.model2.Workflow;

import theme.ChatTheme;

import users.AssigneeUtils;

/**
 * The list view adapter for chat display.
 *
 */
public class ChatListViewAdapter extends BaseListAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "ChatListViewAdapter";
    private static final String ACTION_ADD_STEP = "ADD_STEP";
    private static final String ACTION_DELETE_STEP = "DELETE_STEP";
    private static final String ACTION_UPDATE_STEP = "UPDATE_STEP";
    private Context mContext;

    private List<Boolean> mGroupBreaks;

    private ChatTheme mTheme;
	// colors for the own feeds
	private int mOwnTextColor = 0;
	private int mOwnIconColor = 0;
	private int mOwnQuoteIconColor = 0;
	private int mOwnSubFeedColor = 0;
	private int mOwnFailedSubFeedColor = 0;
	private int mLinkColor = 0;
	// colors for the feeds of others
	private int mTextColor = 0;
	private int mIconColor = 0;
	private int mQuoteIconColor = 0;
	private int mSpanIconColor = 0;
	private int mStarIconColor = 0;
	private int mAccentColor = 0;

	private int mSystemIconColor = 0;
	private int mDoubleTickColor = 0;

    private boolean mEditMode = false;
    private int mHighlightedPosition = 0;

    private User mUser;

    private Bitmap mDefaultImage;
    private Bitmap mDefaultAvatar;
    private Bitmap mTimeIcon;

    // icons, created on first use; the "own" ones are tinted for the user's own feeds
    private BitmapDrawable mQuoteIcon;
    private BitmapDrawable mOwnQuoteIcon;
    private BitmapDrawable mFileIcon;
    private BitmapDrawable mOwnFileIcon;
    private BitmapDrawable mMeetIcon;
    private BitmapDrawable mOwnMeetIcon;
    private BitmapDrawable mTodoIcon;
    private BitmapDrawable mOwnTodoIcon;
    private BitmapDrawable mTransactionIcon;
    private BitmapDrawable mOwnTransactionIcon;

    private ColorFilter mDisabledFilter;

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Picks the tint from the row's view type and whether the feed is the user's own, then returns
     * an ImageSpan over a cached drawable. Each icon type keeps one drawable per side, so every
     * span built from it shares the last color filter set here.
     */
    private ImageSpan getFeedIconSpan(ChatItem item, IconType iconType) {
        int color;
        int viewType = item.getViewType();
        // Only these view types split the quote icon color from the other icon colors; the next
        // group always uses the system icon color whether or not the feed is the user's own.
        if (viewType == 2 || viewType == 24 || viewType == 25) {
            if (iconType == IconType.QUOTE) {
                if (item.isMine()) {
                    color = mOwnQuoteIconColor;
                } else {
                    color = mQuoteIconColor;
                }
            } else if (item.isMine()) {
                color = mOwnIconColor;
            } else {
                color = mIconColor;
            }
        } else if (viewType == 3 || viewType == 20 || viewType == 21 || viewType == 23) {
            color = mSystemIconColor;
        } else if (item.isMine()) {
            color = mOwnIconColor;
        } else {
            color = mIconColor;
        }

        boolean alignBottom = false;
        BitmapDrawable drawable = null;

        switch ( iconType ) {
            case QUOTE: {
                int quoteRes = Drawables.ic_quote;
                if (item.isMine()) {
                    if (mOwnQuoteIcon == null) {
                        mOwnQuoteIcon = loadIconDrawable(quoteRes);
                    }

                    // A color of 0 means no theme color, so the cached icon keeps whatever filter
                    // it already had. With a multiplier of 0xff000000 every RGB channel drops to 0
                    // and the add color is what remains, while the source alpha is kept. For
                    // example, a pixel (200, 100, 50) tinted with 0xff3366cc becomes (0x33, 0x66,
                    // 0xcc) and keeps its shape.
                    if (color != 0) {
                        mOwnQuoteIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnQuoteIcon;
                } else {
                    if (mQuoteIcon == null) {
                        mQuoteIcon = loadIconDrawable(quoteRes);
                    }

                    if (color != 0) {
                        mQuoteIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mQuoteIcon;
                }
                // Quote icons align to the bottom of the line; every other icon aligns to the
                // baseline.
                alignBottom = true;
                break;
            }

            case FILE: {
                Feed feed = item.getFeed();
                Workflow workflow = feed.getWorkflow();
                // For feed type 1200 with workflow status 30 and an unfinished feed, a new
                // drawable is loaded instead of a cached one. The disabled filter then stays off
                // the shared file icons that other rows still display.
                if (feed.getType() == 1200 && workflow != null && workflow.getStatus() == 30 &&
                        !feed.isCompleted()) {
                    drawable = loadIconDrawable(Drawables.ic_file);
                    drawable.setColorFilter(mDisabledFilter);
                    break;
                }

                int fileRes = Drawables.ic_file;
                if (item.isMine()) {
                    if (mOwnFileIcon == null) {
                        mOwnFileIcon = loadIconDrawable(fileRes);
                    }

                    if (color != 0) {
                        mOwnFileIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnFileIcon;
                } else {
                    if (mFileIcon == null) {
                        mFileIcon = loadIconDrawable(fileRes);
                    }

                    if (color != 0) {
                        mFileIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mFileIcon;
                }
                break;
            }

            case MEET: {
                int meetRes = Drawables.ic_meet;
                if (item.isMine()) {
                    if (mOwnMeetIcon == null) {
                        mOwnMeetIcon = loadIconDrawable(meetRes);
                    }
                    if (color != 0) {
                        mOwnMeetIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnMeetIcon;
                } else {
                    if (mMeetIcon == null) {
                        mMeetIcon = loadIconDrawable(meetRes);
                    }
                    if (color != 0) {
                        mMeetIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mMeetIcon;
                }
                break;
            }

            case TODO: {
                int todoRes = Drawables.ic_todo;
                if (item.isMine()) {
                    if (mOwnTodoIcon == null) {
                        mOwnTodoIcon = loadIconDrawable(todoRes);
                    }
                    if (color != 0) {
                        mOwnTodoIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnTodoIcon;
                } else {
                    if (mTodoIcon == null) {
                        mTodoIcon = loadIconDrawable(todoRes);
                    }
                    if (color != 0) {
                        mTodoIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mTodoIcon;
                }
                break;
            }

        case TRANSACTION: {
                    // Transactions reuse the file resource but have their own cache fields, so
                    // their tint never changes the file icons.
                    int transactionRes = Drawables.ic_file;
                    if (item.isMine()) {
                        if (mOwnTransactionIcon == null) {
                            mOwnTransactionIcon = loadIconDrawable(transactionRes);
                        }
                        if (color != 0) {
                            mOwnTransactionIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                        }
                        drawable = mOwnTransactionIcon;
                    } else {
                        if (mTransactionIcon == null) {
                            mTransactionIcon = loadIconDrawable(transactionRes);
                        }
                        if (color != 0) {
                            mTransactionIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                        }
                        drawable = mTransactionIcon;
                    }
                    break;
                }
        }

        if (drawable == null) {
            return null;
        }

        ImageSpan imageSpan = new ImageSpan(drawable, alignBottom ? ImageSpan.ALIGN_BOTTOM : ImageSpan
                .ALIGN_BASELINE);
        return imageSpan;
    }

    /**
     * Does nothing for a null item or view. A color of 0 leaves the view's current text color as
     * it is. The rich text view is tested before the plain TextView branch.
     */
    private void applyTextColor(ChatItem item, View view) {
        if (item != null && view != null) {
            int color = mTextColor;

            if (item.isMine()) {
                color = mOwnTextColor;
            } else {
                color = mTextColor;
            }

            if (view instanceof FlexibleRichTextView) {
                if (color != 0) {
                    ((FlexibleRichTextView) view).setTextColor(color);
                }
            } else if (view instanceof TextView) {
                if (color != 0) {
                    ((TextView) view).setTextColor(color);
                }
            }
        }
    }

    /**
     * Fills the contact card from a parsed vCard. A null card, or any exception while reading it,
     * posts a message through the name view, so it runs after the current bind pass. It is skipped
     * when the row has no name view.
     */
    private void bindVCard(ViewHolder holder, final ChatItem item, VCard card) {
        if (card == null) {
            View nameView = holder.contactName;
            if (nameView != null) {
                nameView.post(new Runnable() {
                    @Override
                    public void run() {
                        showVCardUnavailable(item);
                    }
                });
            }
            return;
        }

        try {
            View root = holder.contactCard;
            if (root != null) {
                // The card is stored on the view tag and the item before any field is read, so
                // both keep it even if a later step throws.
                root.setTag(Ids.tag_vcard, card);
            }
            item.setVCard(card);
            SimpleProperty formattedName = card.getFormattedName();
            // With no formatted name the row shows an empty name instead of a leftover one.
            String name = formattedName != null ? (String) formattedName.getValue() : "";

            StructuredName structuredName = card.getStructuredName();
            String first_name = "";
            String last_name = "";
            if (structuredName != null) {
                first_name = structuredName.getGiven();
                last_name = structuredName.getFamily();
            }

            List<Photo> listPhoto = card.getPhotos();
            if (listPhoto != null && !listPhoto.isEmpty()) {
                // Only the first photo is used. Without photos the avatar falls back to initials
                // with a null URL.
                byte[] photoData = listPhoto.get(0).getData();

                View image = holder.contactAvatar;
                if (image != null) {
                    image.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setAvatarData(photoData, UserHelper.getInitials(first_name, last_name));
                }
            } else {
                View image = holder.contactAvatar;
                if (image != null) {
                    image.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setAvatarUrl(null, UserHelper.getInitials(first_name, last_name));
                }
            }


            TextView message = holder.contactName;
            if (message != null) {
                message.setText(name);
                message.setVisibility(View.VISIBLE);
            }

            // The hint is hidden only on success; the unavailable and error paths do not reach
            // this line.
            View tips = holder.contactHint;
            if (tips != null) {
                tips.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            View view = holder.contactName;
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showVCardError(item);
                    }
                });
            }
        }
    }

    /**
     * Binds the header and details first, then the play controls. The play button is hidden while
     * loading, and the loading icon and progress bar are shown only then.
     */
    private void bindMediaFeed(ViewHolder holder, ChatItem item, Context context) {
        bindMediaHeader(holder, item);
        bindMediaDetails(holder, item, context);

        if (holder.playButton != null) {
            holder.playButton.setVisibility(item.isLoading() == true ? View.GONE : View.VISIBLE);
            holder.playButton.setTag(item);
        }

        Object obj = item.getPlayState();
        // When the play state is not a PlayState, the button image is not reset, so a recycled row
        // keeps its previous icon.
        if (obj instanceof PlayState) {
            PlayState state = (PlayState) obj;
            if (holder.playButton != null) {
                if (state == PlayState.PLAYING) {
                    holder.playButton.setImageResource(Drawables.ic_pause);
                } else {
                    holder.playButton.setImageResource(Drawables.ic_play);
                }
            }
        }

        if (holder.lockedOverlay != null) {
            MediaContent mediaContent = item.getFeed().getMediaContent();
            // Missing media content counts as locked, the same as unavailable content. A locked
            // row shows the overlay and disables the play button.
            boolean locked = mediaContent == null || !mediaContent.isAvailable() ? true : false;

            holder.lockedOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
            if (holder.playButton != null) {
                holder.playButton.setEnabled(!locked);
            }
        }

        if (holder.loadingIcon != null) {
            holder.loadingIcon.setVisibility(item.isLoading() == true ? View.VISIBLE : View.GONE);
        }

        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(item.isLoading() == true ? View.VISIBLE : View.GONE);
            // The progress value is narrowed to int before it is shown.
            holder.progressBar.setProgress((int) item.getFeed().getProgress());
        }
    }

    /**
     * Sets the time, title and description for workflow-related feed types. Types not listed leave
     * the views unchanged, and each case sets only the views the row has.
     */
    private void setWorkflowInfo(ViewHolder holder, ChatItem item, Context context) {
        Feed feed = item.getFeed();

        if (holder.timeText != null) {
            holder.timeText.setText(TimeFormatter.format(feed.getTimestamp()));
        }

        String wft_content = "";
        switch ( item.getFeedType() ) {
            case 604: {
                FeedTarget target = feed.getTarget();
                // Without a target nothing but the description is touched, and it is set to the
                // empty default.
                if (target != null) {
                    User targetUser = feed.getTargetUser();
                    if (targetUser != null) {
                        if (targetUser.isDeactivated()) {
                            wft_content = ResourceHelper.getString(Strings.target_feed_deactivated);
                        } else {
                            wft_content = ResourceHelper.formatString(Strings.target_feed_by, UserHelper.getPhoneNumber(targetUser));
                        }
                    }

                    if (holder.titleText != null) {
                        holder.titleText.setText(target.getName());
                        holder.titleText.setEnabled(true);
                    }

                    if (holder.actionView != null) {
                        holder.actionView.setEnabled(true);
                    }
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1200: {
                Workflow workitem = feed.getWorkflow();
                TextView contentView = holder.descriptionText;

                Workflow workflow = feed.getRootWorkflow();

                if (holder.titleText != null) {
                    if (workitem != null) {
                        holder.titleText.setText(workflow.getTitle());
                    }
                    holder.titleText.setEnabled(true);
                }

                if (holder.actionView != null) {
                    holder.actionView.setEnabled(true);
                }

                // With a null work item the description is cleared to the empty default.
                if (workitem != null) {
                    if (workitem.hasSingleAssignee()) {
                        Assignee form = (Assignee) workitem.getAssignees().get(0);
                        Member member_ = form.getMember();

                        String name = member_.isDeactivated() ? ResourceHelper.getString(Strings.deactivated_member_name) : UserHelper.getMemberName(member_);
                        String form_content = ResourceHelper.formatString(Strings.assigned_to_one, name);
                        wft_content = form_content;
                    } else {
                        List<Assignee> userForms_ = workitem.getAssignees();
                        List<Member> members = new ArrayList<Member>();
                        boolean deactivated = false;
                        for (Object entry : userForms_) {
                            Assignee assignee = (Assignee) entry;
                            members.add(assignee.getMember());
                            if ( AssigneeUtils.isDeactivated(assignee) ) {
                                deactivated = true;
                            }
                        }

                        // The multi-assignee text names only the first member and counts the rest.
                        // For example, 4 assignees give assigned_to_many with the first name and
                        // 3, and 2 assignees use assigned_to_two.
                        Member first_member = members.get(0);
                        String first_name = deactivated ? context.getString(Strings.deactivated_member_name) : UserHelper.getMemberName
                                (first_member);
                        int lm_size = members.size();
                        String form_content;

                        if (lm_size == 1) {
                            form_content = ResourceHelper.formatString(Strings.assigned_to_one, first_name);
                        } else if (lm_size == 2) {
                            form_content = ResourceHelper.formatString(Strings.assigned_to_two, first_name);
                        } else {
                            form_content = ResourceHelper.formatString(Strings.assigned_to_many, first_name, (lm_size - 1));
                        }

                        wft_content = form_content;
                    }
                }

                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1220: {
                Transaction workflow = feed.getTransaction();
                if (holder.titleText != null) {
                    if (workflow != null) {
                        holder.titleText.setText(workflow.getTitle());
                    }
                    holder.titleText.setEnabled(true);
                }

                if (holder.actionView != null) {
                    holder.actionView.setEnabled(true);
                }

                // Only the first party supplies the phone number and the deactivated flag. With no
                // parties the phone number stays empty and deactivated stays false.
                List<Transaction.Party> transaction_parties = feed.getRelatedTransaction().getParties();
                User transaction_party_user = null;
                String phone_number = "";

                if (transaction_parties != null && !transaction_parties.isEmpty()) {
                    transaction_party_user = transaction_parties.get(0).getUser();
                }

                boolean deactivated = false;
                if (transaction_party_user != null) {
                    phone_number = UserHelper.getPhoneNumber(transaction_party_user);
                    deactivated = transaction_party_user.isDeactivated();
                }

                if (workflow != null) {
                    int status = workflow.getStatus();

                    // These statuses share the generic feed text. Status 77 names the canceling
                    // party, and any other status goes through the per-status formatter.
                    if (status == 10 || status == 20 || status == 75 || status == 50) {
                        wft_content = FeedTextHelper.getText(feed, FeedTextHelper.STYLE_DEFAULT);
                    } else if (status == 77) {
                        if (deactivated) {
                            wft_content = ResourceHelper.getString(Strings.transaction_canceled_deactivated);
                        } else {
                            wft_content = ResourceHelper.formatString(Strings.transaction_canceled_by, phone_number);
                        }
                    } else {
                        wft_content = FeedFormatter.Companion.forStatus(status).bind(mContext, feed).getText();
                    }
                } else {
                    // A null transaction only logs; the description is still set, to the empty
                    // default.
                    Log.w(TAG, "setWorkflowInfo: invalid transaction feed!!");
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1310:
            case 1320:
            case 1321: {
                // Without step data no view is updated for these three types.
                if (feed.getStepData() != null) {
                    if (holder.titleText != null) {
                        String stepTitle = StepHelper.getStepTitle(feed);

                        if (!TextUtils.isEmpty(stepTitle)) {
                            holder.titleText.setText(stepTitle);
                        } else {
                            // Set to empty explicitly so a recycled row does not keep an earlier
                            // title.
                            holder.titleText.setText("");
                        }
                        holder.titleText.setEnabled(true);
                    }

                    int feedType = item.getFeedType();
                    if (feedType == 1310) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(Strings.step_feed_1310));
                        }
                    } else if (feedType == 1320) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(Strings.step_feed_1320));
                        }
                    } else if (feedType == 1321) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(Strings.step_feed_1321));
                        }
                    }

                    if (holder.actionView != null) {
                        holder.actionView.setEnabled(true);
                    }
                }
                break;
            }

            case 1331: {
                User actor = feed.getActor();
                String actorName;
                if (actor.isDeactivated()) {
                    actorName = context.getString(Strings.deactivated_user_name);
                } else {
                    actorName = UserHelper.getFullName(actor);
                }

                TransactionStep step = feed.getStep();
                String stepTitle;
                boolean titleEnabled = true;
                boolean titleVisible;
                // A removal of more than one step shows a count summary and hides the title. A
                // single removal shows the title but disabled, and the action view below follows
                // that enabled state.
                if (TextUtils.equals(feed.getAction(), ACTION_DELETE_STEP)) {
                    int count = feed.getAffectedStepCount();
                    if (count > 1) {
                        wft_content = ResourceHelper.formatString(Strings.steps_removed, actorName, count);
                        titleVisible = false;
                    } else {
                        wft_content = ResourceHelper.formatString(Strings.step_removed, FeedTextHelper.getActorName(feed), actorName);
                        titleVisible = true;
                    }
                    stepTitle = step.getTitle();
                    titleEnabled = false;
                } else {
                    if (TextUtils.equals(feed.getAction(), ACTION_ADD_STEP)) {
                        int stepType = feed.getStep().getType();
                        if (stepType == 60) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_60, actorName);
                        } else if (stepType == 74) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_60, actorName);
                        } else if (stepType == 30) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_30, actorName);
                        } else if (stepType == 31) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_31, actorName);
                        } else if (stepType == 20) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_20, actorName);
                        } else if (stepType == 40) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_40, actorName);
                        } else if (stepType == 41) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_41, actorName);
                        } else if (stepType == 50) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_50, actorName);
                        } else if (stepType == 70) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_70, actorName);
                        } else if (stepType == 72) {
                            wft_content = ResourceHelper.formatString(Strings.step_added_type_72, actorName, context.getString(Strings.step_type_72_name));
                        } else {
                            // Step types without their own string fall back to the formatter for
                            // that step type.
                            wft_content = FeedFormatter.Companion.forStepType(StepType.fromValue(stepType)).bind(mContext, feed).getText();
                        }
                        String displayTitle = step.getDisplayTitle();
                        // The display title wins when it is not empty; otherwise the plain title
                        // is used.
                        stepTitle = TextUtils.isEmpty(displayTitle) ? step.getTitle() : displayTitle;
                    } else {
                        // other actions show no step title
                        TextUtils.equals(feed.getAction(), ACTION_UPDATE_STEP);
                        // Any action other than add or delete shows an empty, visible and enabled
                        // title with the empty description.
                        stepTitle = "";
                    }
                    titleVisible = true;
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }

                if (holder.titleText != null) {
                    holder.titleText.setText(stepTitle);
                    holder.titleText.setEnabled(titleEnabled);
                    holder.titleText.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
                }

                if (holder.actionView != null) {
                    // The action view shares the title's enabled state, so it is disabled only for
                    // removed steps.
                    holder.actionView.setEnabled(titleEnabled);
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Without a theme every color stays 0, which the setters above treat as "leave unchanged".
     * Icon and span colors for others copy the theme text color, and the own colors copy the own
     * text color.
     */
    private void initThemeColors() {

        if ( mTheme != null ) {
            mDoubleTickColor = mTheme.getDoubleTickColor();
            mSystemIconColor = mTheme.getSystemIconColor();

            mTextColor = mTheme.getTextColor();
            mIconColor = mTheme.getTextColor();
            mQuoteIconColor = mTheme.getTextColor();
            mSpanIconColor = mTheme.getTextColor();
            mStarIconColor = mTheme.getTextColor();
            mAccentColor = mTheme.getAccentColor();

            mOwnTextColor = mTheme.getOwnTextColor();
            mOwnIconColor = mTheme.getOwnTextColor();
            mOwnQuoteIconColor = mTheme.getOwnTextColor();
            mOwnSubFeedColor = mTheme.getOwnTextColor();
            mOwnFailedSubFeedColor = mTheme.getOwnTextColor();
            mLinkColor = mTheme.getLinkColor();
        }

        // Runs after the theme so the override replaces only the own colors. The link and accent
        // colors keep their theme values.
        if ( FeatureFlags.getInstance().isEnabled(R.bool.override_own_text_color) ) {
            int colorRes = Colors.own_text_override;
            mOwnTextColor = ResourceHelper.getColor(colorRes);
            mOwnIconColor = ResourceHelper.getColor(colorRes);
            mOwnQuoteIconColor = ResourceHelper.getColor(colorRes);
            mOwnSubFeedColor = ResourceHelper.getColor(colorRes);
            mOwnFailedSubFeedColor = ResourceHelper.getColor(colorRes);
        }
    }

    private void bindContentWithExtras(ViewHolder holder, ChatItem item, Context context) {
        bindContent(holder, item, context);
        bindExtras(holder, item);
    }

    /**
     * Clears earlier file views before adding new ones, so a recycled row does not add to its old
     * list. A feed with no files returns before clearing and before marking the item as bound.
     */
    private void bindFiles(ChatItem item, ViewHolder holder) {
        if (item == null) {
            return;
        }

        Feed feed = item.getFeed();
        List<FileItem> files = feed.getFiles();

        if (files == null || files.isEmpty()) {
            return;
        }

        clearFileViews(holder);
        item.setFilesBound(true);

        int i = 0;
        for (FileItem file : files) {
            // The running index gives each file view its position in the feed's file list.
            addFileView(holder.fileContainer, file, item, i);
            ++i;
        }

        if (holder != null && holder.fileViews != null && holder.fileViews.length > 0) {
            View img = holder.fileViews[0];
            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row continues the previous group only when three things hold: the previous row's view type
     * is not one of the listed ones, both feeds have the same actor id, and no break is recorded
     * at this position. Positions below 2 and positions past the end always start a group.
     * mGroupBreaks needs an entry for every position checked here.
     */
    private boolean isGroupStart(int position) {
        if (position > 1 && position < getCount()) {
            Feed feed1 = getItem(position - 1).getFeed();
            Feed feed2 = getItem(position).getFeed();
            int msgType1 = getItem(position - 1).getViewType();
            if (msgType1 != 20 &&
                    msgType1 != 21 &&
                    msgType1 != 3 &&
                    msgType1 != 30 &&
                    msgType1 != 31 &&
                    TextUtils.equals(feed1.getActor().getId(), feed2.getActor().getId()) &&
                    !mGroupBreaks.get(position).booleanValue())
                return false;
        }

        return true;
    }

    private void bindTodoFeed(ViewHolder holder, ChatItem item, Context context) {
        if (item == null) {
            return;
        }

        Feed feed = item.getFeed();
        Reference reference = feed.getReference();
        if (reference == null) {
            return;
        }

        BaseObject object = reference.getObject();
        if (object instanceof Todo) {
            Todo todo = (Todo) object;

            String todo_string = todo.isDeleted() == true ? ResourceHelper.getString(Strings.todo_deleted) : TodoHelper.getText(todo);
            setTodoText(holder, todo_string);
        }
    }
}
