/*
 * Shows a single position comment with its replies, using a header holder built in createPresenter
 * and a PositionCommentPresenter built in createSessionController. The toolbar shows the comment's
 * marker number, or the add-comment title and hint for a comment with no id. Long-pressing the
 * comment offers copy, edit and delete, depending on ownership, pinning and expiry windows. Reply
 * items get their own actions in onExtraMenuAction. Edits are routed by replyMode: mode 3 goes to
 * presenter.updatePositionComment, and any other mode goes to modifyComment. Deleting the comment
 * goes through a confirm dialog tagged "tag_delete_position_comment" and then
 * presenter.deletePositionComment.
 */
package pagecomment;

import app.res.R;
import app.config.BooleanResourceCache;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import com.belrazo.binder.ui.common.AlertDialogFragment;

import app.action2.AbsFlowDetailsFragment;

import app.media2.BinderUtil;
import app.media2.CommentUtil;
import app.media2.MessageUtils;

import app.contact.ChatItem;

import java.util.List;

import app.model2.Note;
import app.model2.FeedEntry;
import app.model2.CommentPositionBinder;
import app.model2.Feed;

public class PositionCommentFragment extends AbsFlowDetailsFragment<PositionCommentPresenter, CommentPositionBinder, PositionCommentViewHolder>
        implements PositionCommentView {
    public static final String TAG = "a";
    /**
     * True only for a non-null note whose actor reports isMyself2, so a missing note never gets
     * edit or delete items.
     */
    private boolean canManageComment(Note positionComment) {
        return null != positionComment && positionComment.getActor().isMyself2();
    }

    // Context menu of the position comment itself (group 20)
    private void handleContextItem(final MenuItem item) {
        // The ids are the ones added with group 20 in onCreateFlowContextMenu. 1014 passes the
        // comment's title to MessageUtils.show, and 1016 only opens the confirm dialog; the actual
        // delete waits for onDialogResult.
        switch (item.getItemId()) {
            case 1014:
                String content2 = CommentUtil.getTitle(flow);
                MessageUtils.show(getHostActivity(), content2);
                break;
            case 1015:
                // replyMode 3 makes sendEditedComment send the typed text to updatePositionComment
                // rather than modifyComment.
                replyNote = flow;
                replyMode = 3;
                prepareEditReply();
                break;
            case 1016:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The positive button reports back to this fragment, and onDialogResult matches the dialog by
     * its tag string. The negative button only dismisses.
     */
    private void showDeleteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(getResources().getString(app.res.R.string.delete_comment_title));
        builder.setMessage(getResources().getString(app.res.R.string.delete_comment_message));
        builder.setPositiveButton(app.res.R.string.delete, this);
        builder.setNegativeButton(app.res.R.string.cancel);
        super.showDialog(builder.build(), "tag_delete_position_comment");
    }

    /**
     * A comment with a non-empty id shows its marker number as the title. Otherwise it is a new
     * comment, so it gets the add title, hint and mention panel. This does nothing before
     * initViews has bound the toolbar.
     */
    public void updateToolbar() {
        if (toolbar != null) {
            if (flow != null && !TextUtils.isEmpty(flow.getId())) {
                toolbar.setTitle(String.valueOf(flow.getPositionCommentIndex()));
            } else {
                toolbar.setTitle(app.res.R.string.add_comment_title);
                if (inputController != null) {
                    inputController.setHintRes(app.res.R.string.add_comment_hint);
                }
                setKeyboardVisible(true);
            }
        }
    }

    @Override
    protected boolean showSttInput() {
        return false;
    }

    @Override
    protected void initViews() {
        // The toolbar is bound here, so updateToolbar does nothing on any call made before
        // initViews.
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity can be null once the fragment is detached, so the back press
                // is skipped then.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        // Runs again now that the toolbar exists, so a flow set earlier is reflected in the title.
        updateToolbar();
    }

    @Override
    public void showFeed(FeedEntry feedEntry) {
        super.showFeed(feedEntry);
        // The toolbar is refreshed after every shown feed, so the title switches from the add
        // title to the marker number once the comment has an id.
        updateToolbar();
    }

    @Override
    protected void onCreateFlowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Copy is offered whenever the base class allows it, regardless of who wrote the comment.
        if(canCopyMessage()) {
            menu.add(20, 1014, Menu.NONE, getString(app.res.R.string.copy));
        }
        // Edit and delete need the current user as author and an active flow. Edit also needs the
        // comment unpinned and inside the window from getEarliestExpiryIfEnabled, while delete
        // checks the window from getEarliestExpiry, so the two can differ.
        if (canManageComment(flow) && hasActiveFlow()) {
            if (!CommentUtil.isPinned(flow) &&
                    CommentUtil.isWithinWindow(flow, BinderUtil.getEarliestExpiryIfEnabled(chatPermission))) {
                menu.add(20, 1015, Menu.NONE,
                        getString(app.res.R.string.edit));
            }

            if (CommentUtil.isWithinWindow(flow, BinderUtil.getEarliestExpiry(chatPermission))) {
                menu.add(20, 1016, Menu.NONE,
                        getString(app.res.R.string.delete));
            }
        }
    }

    @Override
    protected void onExtraMenuAction(MenuItem item, ChatItem chatItem) {
        // Ids 1017 to 1019 act on replies; any other id falls through the switch and is ignored.
        final Note positionComment = chatItem.getFeed().getPageComment();
        switch (item.getItemId()) {
            case 1017:
                String content = CommentUtil.getTitle(positionComment);
                MessageUtils.show(getHostActivity(), content);
                break;
            case 1018:
                replyFeed = chatItem.getFeed();
                replyNote = positionComment;
                // Mode 4 is not 3, so the edited text later goes to modifyComment, which updates
                // replyFeed's note.
                replyMode = 4;
                prepareEditReply();
                break;
            case 1019:
                // When the boolean resource confirm_delete_reply is enabled, the reply is deleted
                // only after a dialog; otherwise deleteReply runs at once.
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.confirm_delete_reply)) {
                    showDeleteReplyDialog(chatItem.getFeed());
                } else {
                    deleteReply(chatItem.getFeed());
                }
                break;
        }
    }

    @Override
    protected void sendEditedComment() {
        // Mode 3 is set by the comment's own edit item and sends the text to
        // updatePositionComment. Any other mode, such as 4 from a reply edit, sends it to
        // modifyComment.
        if (replyMode == 3) {
            if (null == messageInput) {
                return;
            }
            updatePositionComment(messageInput.getText().toString());
        } else {
            String r = messageInput.getText().toString();
            modifyComment(r);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int parentMenuId = item.getGroupId();
        // Only group 20 items reach handleContextItem. The base class still gets every item, and
        // its return value is the result.
        if (parentMenuId == 20) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != feedAdapter) {
            // Avatars are turned off for the reply list when the adapter exists at this point.
            feedAdapter.setShowAvatars(false);
        }
    }


    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        // The base class handles its own dialogs first; this tag only matches the dialog from
        // showDeleteDialog.
        if ("tag_delete_position_comment".equals(dialog.getTag())) {
            presenter.deletePositionComment();
        }
    }

    @Override
    protected void deleteReply(Feed reply) {
        presenter.deleteComment(reply);
    }

    @Override
    protected PositionCommentViewHolder createPresenter() {
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-height
        // RecyclerView params are set explicitly.
        View view = LayoutInflater.from(getHostActivity()).inflate(app.res.R.layout.position_comment_header, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PositionCommentViewHolder holder = new PositionCommentViewHolder(getContext(), view, this);
        // Arguments must be set before setItem, because setItem reads them to build the page and
        // coordinates. getArguments must be non-null here.
        holder.setArgs(getArguments());
        // With an "x" argument the holder gets an empty CommentPositionBinder, so setItem can take
        // the page and position from the arguments.
        if (getArguments().containsKey("x")) {
            CommentPositionBinder positionBinder = new CommentPositionBinder();
            holder.setItem(positionBinder);
        }
        return holder;
    }

    @Override
    protected PositionCommentPresenter createSessionController() {
        return new PositionCommentPresenter();
    }

    @Override
    public void showPinned(List<Feed> pinnedFeeds) {
        super.showPinned(pinnedFeeds);
    }

    public void modifyComment(String commentMessage) {
        // The edited note comes from replyFeed with no mentions, and replyFeed is cleared right
        // after the request so the next edit starts fresh.
        presenter.updateComment(replyFeed, commentMessage, null);
        replyFeed = null;
    }

    public void updatePositionComment(String pageItemId) {
        // The typed text is passed on as the new text of the position comment itself.
        presenter.updatePositionComment(pageItemId);
    }
}
