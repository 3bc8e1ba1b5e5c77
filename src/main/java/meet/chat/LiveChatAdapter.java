/*
 * Renders chat messages in a list with four row layouts: text or file, each either from the local
 * user or from someone else. getItemViewType picks the layout, and newView inflates and styles it
 * once and stores a ViewHolder in the row's tag. bindView then refills that holder for each
 * position through bindItemContent. File rows can show a save button whose tag carries a FileItem,
 * and taps on it go through onClick to the ItemActionListener. An avatar download finishes by
 * calling notifyDataSetChanged so rows rebind with the cached path.
 */
package meet.chat;

import app.res.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import app.media2.DateTimeUtils;
import app.media2.FeedPresenter;

import app.model2.DocumentEntity;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SessionParticipant;

import app.binder2.MepCoreManager;
import app.contact.ContactInfo;
import app.meet.MeetRoleChecker;
import app.interactor.AppContext;
import theme.ColorUtils;

public class LiveChatAdapter extends BaseListAdapter<DocumentEntity> implements View.OnClickListener {

    private Context context;
    /**
     * Receives save-button taps; when it is null, taps are ignored.
     */
    private ItemActionListener listener;
    /**
     * Despite its name, this flag shows or hides the save button on file rows in bindItemContent.
     * It stays true when there is no notification manager.
     */
    boolean avatarsEnabled = true;

    public LiveChatAdapter(Context context, ItemActionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        if(MepCoreManager.getInstance().getNotificationManager() != null) {
            // Both the role check and the notification manager's flag must pass; if either is
            // false, every save button is hidden.
            avatarsEnabled = MeetRoleChecker.isAllowed() && MepCoreManager.getInstance().getNotificationManager().isEnabled();
        }
    }

    public interface ItemActionListener {
        void onItemAction(FileItem file);
    }

    /**
     * Stored in the row's tag by newView. Fields that a layout lacks stay null, so bindItemContent
     * checks each one.
     */
    private static class ViewHolder {
        FlexibleRichTextView messageText;
        TextView nameText;
        MXAvatarImageView avatarView;
        public TextView timeText;
        ImageView actionView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values that getItemViewType returns and that newView handles; the list
        // keeps a separate pool of recycled views for each type.
        return 4;
    }

    // Text items use types 0 and 1, other items 2 and 3, chosen by the sender's roster
    @Override
    public int getItemViewType(int position) {
        DocumentEntity entity = getItem(position);
        if (entity != null) {
            Roster entityRoster = entity.getRoster();
            if (entityRoster != null) {
                if (entity.getType() == 1) {
                    return (!entityRoster.isMyself2() ? 1 : 0);
                } else {
                    return (!entityRoster.isMyself2() ? 3 : 2);
                }
            }
        }

        // Rows with no entity or no roster fall back to the other-sender text layout.
        return 1;
    }

    @Override
    protected void bindView(View contentView, Context context, int position) {
        ViewHolder holder = (ViewHolder) contentView.getTag();
        DocumentEntity item = super.getItem(position);
        int type = getItemViewType(position);
        // Rows from other senders (types 1 and 3) show the sender's name before the time.
        bindItemContent(holder, item, type == 1 || type == 3);
    }

    @Override
    protected View newView(Context aContext, int position, ViewGroup parent, int layout) {
        ViewHolder holder = new ViewHolder();
        RelativeLayout layoutContent = null;
        int itemViewType = getItemViewType(position);
        // One radius for every rounded corner. setCornerRadii takes x,y pairs for the top-left,
        // top-right, bottom-right and bottom-left corners.
        float round = aContext.getResources().getDimension(R.dimen.chat_bubble_radius);

        switch(itemViewType) {
            case 0:
                layoutContent = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_text_mine, null);
                holder.timeText = layoutContent.findViewById(R.id.chat_time);
                holder.messageText = (FlexibleRichTextView) layoutContent.findViewById(R.id.chat_message);
                holder.messageText.setTextColor(aContext.getResources().getColor(R.color.chat_message_text));
                // Only the local user's own text bubbles have link clicks turned off; other
                // senders' bubbles keep the view's default.
                holder.messageText.setLinkClickable(false);
                holder.messageText.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));

                holder.avatarView = (MXAvatarImageView) layoutContent.findViewById(R.id.chat_avatar);
                GradientDrawable licenseDrawable = (GradientDrawable) layoutContent.findViewById(R.id.chat_bubble).getBackground();
                licenseDrawable.setStroke(1, aContext.getResources().getColor(R.color.chat_bubble_stroke));
                // With radius r, the pairs give r at top-left, top-right and bottom-left and 0 at
                // bottom-right, so the local user's bubble has a square lower-right corner.
                licenseDrawable.setCornerRadii(new float[]{round, round, round, round, 0, 0, round, round});
                break;
            case 1:
                layoutContent = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_text_other, null);
                holder.timeText = layoutContent.findViewById(R.id.chat_time);
                holder.messageText = (FlexibleRichTextView) layoutContent.findViewById(R.id.chat_message);
                holder.messageText.setTextColor(aContext.getResources().getColor(R.color.chat_message_text));
                holder.messageText.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.avatarView = (MXAvatarImageView) layoutContent.findViewById(R.id.chat_avatar);
                GradientDrawable background = (GradientDrawable) layoutContent.findViewById(R.id.chat_bubble).getBackground();
                // Here the last pair is 0, so other senders' bubbles have a square lower-left
                // corner.
                background.setCornerRadii(new float[]{round, round, round, round, round, round, 0, 0});
                break;
            case 2:
                layoutContent = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_file_mine, null);
                holder.timeText = layoutContent.findViewById(R.id.chat_time);
                holder.nameText = (TextView) layoutContent.findViewById(R.id.chat_file_name);
                holder.avatarView = (MXAvatarImageView) layoutContent.findViewById(R.id.chat_avatar);
                holder.nameText.setTextColor(ColorUtils.getThemeColor(holder.nameText, R.attr.chat_file_name_color));
                holder.actionView = (ImageView) layoutContent.findViewById(R.id.chat_save_button);
                // The adapter itself handles the save button and tells it apart by view id in
                // onClick.
                holder.actionView.setOnClickListener(this);
                GradientDrawable drawable = (GradientDrawable) layoutContent.findViewById(R.id.chat_bubble).getBackground();
                drawable.setColor(aContext.getResources().getColor(R.color.chat_bubble_fill));
                drawable.setStroke(1, aContext.getResources().getColor(R.color.chat_bubble_stroke));
                drawable.setCornerRadii(new float[]{round, round, round, round, 0, 0, round, round});
                break;
            case 3:
                layoutContent = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_file_other, null);
                holder.timeText = layoutContent.findViewById(R.id.chat_time);
                holder.timeText.setTextColor(Color.BLACK);
                holder.nameText = layoutContent.findViewById(R.id.chat_file_name);
                holder.avatarView = (MXAvatarImageView) layoutContent.findViewById(R.id.chat_avatar);
                holder.nameText.setTextColor(ColorUtils.getThemeColor(holder.nameText, R.attr.chat_file_name_color));
                holder.actionView = (ImageView) layoutContent.findViewById(R.id.chat_save_button);
                holder.actionView.setOnClickListener(this);
                GradientDrawable gradientDrawable = (GradientDrawable) layoutContent.findViewById(R.id.chat_bubble).getBackground();
                gradientDrawable.setCornerRadii(new float[]{round, round, round, round, round, round, 0, 0});
                break;
        }

        // getItemViewType returns only 0 to 3, so one of the cases always sets layoutContent.
        if (layoutContent != null) {
            layoutContent.setTag(holder);
        }

        return layoutContent;
    }

    /**
     * Fills a recycled holder in three steps: first the message text for type-1 entities or the
     * file name and save button otherwise, then the time line, then the avatar.
     */
    private void bindItemContent(ViewHolder holder, final DocumentEntity item, boolean hasTitle) {
        if (item == null) {
            return;
        }
        if (item.getType() == 1) {
            if (holder.messageText != null) {
                holder.messageText.setText(item.getText());
            }
        } else {
            if (holder.nameText != null) {
                holder.nameText.setText(item.getName());
            }
            if (holder.actionView != null) {
                SessionParticipant roster = LiveMeetManager.getInstance().getHostRoster();
                // The save button appears only when the flag is on and the host roster is the
                // local user. Its tag gets a new FileItem holding the message's binder id and id,
                // which onClick reads back.
                if (avatarsEnabled && roster != null && roster.isMyself2()) {
                    holder.actionView.setVisibility(View.VISIBLE);
                    Entity fileItem = new FileItem();
                    fileItem.setBoardId(item.getBinderId());
                    fileItem.setId(item.getId());
                    holder.actionView.setTag(fileItem);
                } else {
                    holder.actionView.setVisibility(View.GONE);
                }
            }
        }

        SessionParticipant roster = (SessionParticipant) item.getRoster();
        if (holder.timeText != null) {
            // For another sender with a roster, the time text is the chat_name_and_time string
            // filled with the display name and time. Own messages and rows without a roster show
            // only the time.
            if (hasTitle) {
                if (roster != null) {
                    String name = roster.getDisplayName();
                    String time = DateTimeUtils.formatTimeWithFlags(item.getCreatedTime());
                    holder.timeText.setText(AppContext.getFormattedString(R.string.chat_name_and_time, name, time));
                } else {
                    holder.timeText.setText(DateTimeUtils.formatTimeWithFlags(item.getCreatedTime()));
                }
            } else {
                holder.timeText.setText(DateTimeUtils.formatTimeWithFlags(item.getCreatedTime()));
            }
        }

        String avatarPath = null;
        if (roster != null) {
            // With no picture set, the avatar comes from getAvatarUri. Otherwise a cached path is
            // used, and if none exists yet a download starts.
            if (TextUtils.isEmpty(roster.getPicture())) {
                Uri avatarUri = FeedPresenter.getAvatarUri(roster);
                if (avatarUri != null) {
                    avatarPath = avatarUri.toString();
                }
            } else {
                avatarPath = FeedPresenter.getAvatarPath(roster);
                if (TextUtils.isEmpty(avatarPath)) {
                    FeedPresenter.downloadAvatar(roster, new Entity.Callback() {
                        @Override
                        public void onSuccess(String token, String path) {
                            // Rebinding every row lets this row pick up the avatar path that now
                            // exists.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onProgress(String token, long total, long loaded) {

                        }

                        @Override
                        public void onError(String err, int errCode, String message) {
                            // Failures are only logged; the row keeps whatever loadAvatar shows
                            // for a missing path.
                            Log.e("LiveChatAdapter", "downloadAvatar errorCode={}, message={}", errCode, message);
                        }
                    });
                }
            }
        }

        if (holder.avatarView != null) {
            // The avatar view's tag holds this row's roster, which may be null.
            holder.avatarView.setTag(roster);
            holder.avatarView.loadAvatar(avatarPath, ContactInfo.displayNameOf(roster));
            // The presence indicator is always off in chat rows.
            holder.avatarView.showPresence(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the save buttons are registered with this adapter; each one's tag is the FileItem
        // set in bindItemContent.
        if (v.getId() == R.id.chat_save_button) {
            onItemClicked((FileItem) v.getTag());
        }
    }

    private void onItemClicked(FileItem fileItem) {
        if (listener != null) {
            listener.onItemAction(fileItem);
        }
    }

}
