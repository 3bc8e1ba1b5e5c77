/*
 * Base view holder for a feed row that finds optional child views by id, forwards title clicks to
 * an ItemActionListener, and shows or hides the avatar and title area when bound. Callers set the
 * item, feed and expanded flag through setters before bindInfo runs, since bindInfo reads only
 * those fields. A view lookup may return null, and each use checks for it.
 */
package app.action2;

import app.res.R;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import app.interactor.AppContext;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;

import app.model2.Board;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.CurrentUser;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;
import app.model2.Workflow;

import java.util.List;

public class FeedItemHolder<T extends Entity> extends BaseViewHolder implements View.OnClickListener {

  protected final Context context;
  protected final boolean compact;
  protected final boolean selectable;
  protected ItemActionListener listener;
  protected Activity activity;
  protected NameAndTimeTextView nameTimeView;
  protected ViewGroup avatarContainer;
  protected TextView titleView;
  protected ImageView imageView;
  protected boolean avatarVisible = true;
  protected boolean expanded = false;
  protected int position;
  protected T item;
  protected FeedEntry feed;
  protected boolean showFooter = true;
  protected boolean showHeader = false;
  /**
   * Read once per holder in the constructor from the AppContext singleton.
   */
  protected CurrentUser settings;

  public FeedItemHolder(Context context, View r, ItemActionListener listener) {
    this(context, r, listener, false);
  }

  public FeedItemHolder(Context context, View r, ItemActionListener listener, boolean compactMode) {
    this(context, r, listener, compactMode, false);
  }

  public FeedItemHolder(Context context, View r, ItemActionListener listener, boolean compactMode,
                        boolean selectable) {
    // A compact holder passes false to the base constructor, a full one true.
    super(r, !compactMode);
    this.context = context;
    this.compact = compactMode;
    this.selectable = selectable;
    this.listener = listener;
    nameTimeView = r.findViewById(R.id.name_and_time);
    avatarContainer = r.findViewById(R.id.avatar_container);
    titleView = r.findViewById(R.id.title);
    // Only a title view that exists gets this holder as click listener; onClick then reacts only
    // to that id.
    if (titleView != null) {
      titleView.setOnClickListener(this);
    }
    imageView = r.findViewById(R.id.image);
    settings = AppContext.getInstance().getGroupMember();
  }

  @Override
  public void onItemSelected(View view, int position) {
  }

  /**
   * Builds a Board from the item's object id and returns its last workflow's status; 0 when no
   * item is set or there is no workflow.
   */
  protected int getLinkedCount() {
    if (item != null) {
      Board board = new Board();
      board.setBoardId(item.getObjectId());
      Workflow workflow = board.getLastWorkflow();
      if (workflow != null) {
        return workflow.getStatus();
      }
    }
    return 0;
  }

  public void setActivity(Activity a) {
    this.activity = a;
  }

  public void setItem(T item) {
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.title) {
      // With a null listener, title clicks are ignored.
      if (listener != null) {
        listener.onActionClicked(view);
      }
    }
  }

  public void setAvatarVisible(boolean display) {
    avatarVisible = display;
  }

  /**
   * Shows the user's full name with the time formatted as today or a date-time; without the
   * name_and_time view nothing is shown.
   */
  protected void bindTimestamp(User user, long time) {
    String name = DisplayNames.userFullName(user);
    if (nameTimeView != null) {
      nameTimeView.setNameAndTime(name, RelativeDateFormatter.formatTodayOrDateTime(time));
    }
  }

  @Override
  public void bindInfo(int pos) {
    if (expanded) {
      if (avatarContainer != null) {
        avatarContainer.setVisibility(View.VISIBLE);
      }
      if (titleView != null) {
        Board b = new Board();
        if (item != null && item instanceof Todo) {
          String nextBoardId = ((Todo) item).getBoardId();
          b.setBoardId(nextBoardId);
        } else if (feed != null) {
          b.setBoardId(feed.getStatus());
        }
        titleView.setText(BinderUtil.getChatTitle(b));
        if (imageView != null) {
          // The image is shown only for a channel board.
          imageView.setVisibility(BinderUtil.isChannelRoom(b) ? View.VISIBLE : View.GONE);
        }
      }
    } else if (avatarContainer != null) {
      avatarContainer.setVisibility(View.GONE);
    }

  }

  /**
   * Callbacks from feed rows to their host; this class calls only onActionClicked.
   */
  public interface ItemActionListener {

    void onDetach();

    void onLinkClicked(Submission link);

    void onNotifyFailed();

    void onItemOpened(Entity item);

    void onActionClicked(View view);

    void onRefresh();

    void onSwipe();

    void onFileSelected(Transaction.TransactionStep file);

    void onFilesChanged(List<Transaction.TransactionStep> files);

    void onGetMore();

    void onExpandChanged(boolean isExpanded);
  }

  public void setFeed(FeedEntry feed) {
    this.feed = feed;
  }

  public void setExpanded(boolean v) {
    // Takes effect on the next bindInfo call.
    this.expanded = v;
  }

  public void setAvatarShown(boolean isShown) {
    // Sets the same flag as setAvatarVisible.
    this.avatarVisible = isShown;
  }
}
