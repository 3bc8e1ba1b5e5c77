/*
 * Feeds a RecyclerView with feed rows held as ChatItem objects, plus an optional header row at
 * position 0. Each feed's numeric type is mapped to a view-type code, and onCreateViewHolder turns
 * that code into an inflated layout and a FeedItemViewHolder. Every mapping between adapter
 * positions and list indexes adds or subtracts headerCount. Add, remove and update calls notify
 * only the affected position. Clicks come back from holders through ItemActionListener and go out
 * to an AdapterListener as an ItemActionType.
 */
package app.action2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.util.Log;

import app.media2.StatusMessages;

import app.contact.ChatItem;

import app.model2.Feed;
import app.model2.Note;

import app.res.R;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter
  extends RecyclerView.Adapter<BaseViewHolder>
  implements FeedItemViewHolder.ItemActionListener {
  protected static final String TAG = "B";
  /**
   * Backing list of rows, null until addAll, removeItem, updateItem or setItems supplies one; list
   * index = adapter position - headerCount.
   */
  private List<ChatItem> items;
  private boolean hasHeader = false;
  /**
   * Either 0 or 1, set only by setHeader together with hasHeader and headerHolder.
   */
  private int headerCount = 0;
  private BaseViewHolder headerHolder;
  private boolean showAvatars = true;
  private AdapterListener listener;
  /**
   * Passed unchanged as the last argument of every onItemAction call.
   */
  private Object clickData;
  private TextUtils.TruncateAt ellipsize;
  /**
   * When nonzero, onBindViewHolder passes this value to setMaxLines on the holder.
   */
  private int highlightColor;
  /**
   * Forwarded to each FeedItemViewHolder made in onCreateViewHolder; the adapter's own stable-ID
   * flag is set to false in the constructor either way.
   */
  private final boolean stableIds;

  public FeedAdapter(AdapterListener listener) {
    // Defaults stableIds to false.
    this(listener, false);
  }

  public FeedAdapter(AdapterListener listener, boolean stableIds) {
    super();
    super.setHasStableIds(false);
    this.listener = listener;
    this.stableIds = stableIds;
  }

  public static int getViewType(Feed feed) {
    int feedType = feed.getType();
    int viewType = 102;
    Log.i(TAG, "getDataViewType: feedType = " + feedType);
    switch (feedType) {
      case 102: {
        // comments with media get their own layout
        if (isOpen(feed.getBoardComment())) {
          viewType = 103;
        } else {
          viewType = 102;
        }
        break;
      }
      case 104:
      case 230:
      case 240:
      case 250:
      case 262:
      case 270:
      case 271:
      case 272:
      case 611:
      case 800:
      case 801:
      case 802:
      case 803:
      case 804:
      case 805:
      case 806: {
        viewType = 105;
        break;
      }
      case 260: {
        if (isOpen(feed.getPageComment())) {
          viewType = 103;
        } else {
          viewType = 102;
        }
        break;
      }
      case 600:
      case 601:
      case 602:
      case 603:
      case 604:
      case 607:
      case 608:
      case 609:
      case 610: {
        viewType = 108;
        break;
      }
      case 605: {
        if (isOpen(feed.getTodoComment())) {
          viewType = 103;
        } else {
          viewType = 102;
        }
        break;
      }
      case 606: {
        if (feed.isTodoAttachmentDeleted()) {
          viewType = 105;
        } else {
          viewType = 104;
        }
        break;
      }
      case 1200:
      case 1201:
      case 1202:
      case 1204:
      case 1205:
      case 1207:
      case 1208:
      case 1209: {
        viewType = 109;
        break;
      }
      case 1206: {
        if (feed.isSignatureAttachmentDeleted()) {
          viewType = 105;
        } else {
          viewType = 104;
        }
        break;
      }
      case 1220:
      case 1222:
      case 1223:
      case 1225:
      case 1227:
      case 1229:
      case 1230:
      case 1232:
      case 1234: {
        viewType = 107;
        break;
      }
      case 1231: {
        if (feed.isTransactionAttachmentDeleted()) {
          viewType = 105;
        } else {
          viewType = 104;
        }
        break;
      }
      case 1302:
      case 1331:
      case 1400: {
        viewType = 110;
        break;
      }
      default:
        break;
    }
    return viewType;
  }

  /**
   * True only for a non-null note with media, so a missing comment picks the plain 102 layout.
   */
  private static boolean isOpen(Note note) {
    return (note != null && note.hasMedia());
  }

  @Override
  public void onActionClick(View view, ChatItem item) {
    // Actions from a holder are reported as ATTACHMENT; with no listener nothing is sent.
    if (listener != null) {
      listener.onItemAction(ItemActionType.ATTACHMENT, item, view, clickData);
    }
  }

  @Override
  public int getItemCount() {
    return getCount();
  }

  @Override
  public int getItemViewType(int position) {
    // The header always occupies position 0, so it is checked before any list lookup.
    if (hasHeader && position == 0) {
      return 101;
    }
    // getItem returns null for positions past the list, and those fall back to 102.
    if (getItem(position) != null) {
      return getViewType(getItem(position).getFeed());
    }
    return 102;
  }

  @Override
  public void onMenuClick(View view, ChatItem item) {
    // Menu clicks are reported as AUDIO.
    if (listener != null) {
      listener.onItemAction(ItemActionType.AUDIO, item, view, clickData);
    }
  }

  /**
   * Appends rows at the end, one insert notification each. It first takes the first type-1200 feed
   * in the batch, then keeps only feeds that StatusMessages.isErrorState accepts and isDuplicateOf
   * does not match against that feed; others are logged and skipped. A null batch still creates an
   * empty list.
   */
  public void addAll(List<Feed> feeds) {
    if (items == null) {
      items = new ArrayList<>();
    }

    if (feeds != null) {
      Feed binderFeed = null;
      for (Feed feed : feeds) {
        if (feed.getType() == 1200) {
          binderFeed = feed;
          // Only the first type-1200 feed counts; with none, binderFeed stays null when passed to
          // isDuplicateOf.
          break;
        }
      }
      for (Feed feed : feeds) {
        if (StatusMessages.isErrorState(feed)) {
          if (!StatusMessages.isDuplicateOf(binderFeed, feed)) {
            int size = items.size();
            items.add(size, ChatItem.from(feed));
            // Example: with a header and 4 rows already, the new row is list index 4 and adapter
            // position 5.
            notifyItemInserted(size + headerCount);
          } else {
            Log.w(TAG, "addAll: signature created feed is not supported!");
          }
        } else {
          Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
        }
      }
    }
  }

  protected int getCount() {
    // Counts the header too, so with a header and a null or empty list the count is 1.
    return items != null ? items.size() + headerCount : headerCount;
  }

  /**
   * Returns null for the header position, positions past the end, or a null or empty list.
   * Example: with a header, position 3 returns items.get(2).
   */
  protected ChatItem getItem(int position) {
    ChatItem feed = null;

    if (items != null && !items.isEmpty() && position >= headerCount) {
      if (position < items.size() + headerCount) {
        feed = items.get(position - headerCount);
      }
    }
    return feed;
  }

  /**
   * Finds the item by reference, not equality, and returns the entry at the next higher index;
   * null if it is absent, last, or the list is empty.
   */
  public ChatItem getPreviousItem(ChatItem item) {
    if (items == null || items.size() == 0 || item == null) {
      return null;
    }
    for (int pos = 0; pos < items.size(); pos++) {
      if (item == items.get(pos)) {
        int size = items.size() - 1;
        if (pos == size) {
          return null;
        } else {
          return items.get(pos + 1);
        }
      }
    }
    return null;
  }

  /**
   * Matches by reference or by equal feed ids (TextUtils.equals treats two nulls as equal) and
   * returns the adapter position with the header included; -1 when nothing matches or source or
   * the list is null.
   */
  public int indexOf(ChatItem source) {
    if (source == null || items == null) {
      return -1;
    }
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) == source || TextUtils.equals(items.get(i).getFeed().getId(),
        source.getFeed().getId())) {
        return i + headerCount;
      }
    }
    return -1;
  }

  @Override
  public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
    if (highlightColor != 0) {
      ((FeedItemViewHolder) viewHolder).setMaxLines(highlightColor);
    }
    if (ellipsize != null) {
      ((FeedItemViewHolder) viewHolder).setEllipsize(ellipsize);
    }
    // All per-row binding is left to the holder, which gets the adapter position.
    viewHolder.bindInfo(position);
  }

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = null;
    switch (viewType) {
      case 101:
        return headerHolder;
      case 102:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);
        break;
      case 103:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_media, parent, false);
        break;
      case 104:
        v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_feed_attachment, parent, false);
        break;
      case 105:
        v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_feed_activity, parent, false);
        break;
      case 106:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_alt, parent, false);
        break;
      case 107:
      case 108:
      case 109:
      case 110:
        v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_feed_system, parent, false);
        break;
    }
    // The holder gets headerCount (0 or 1) when avatars are shown, and 0 otherwise.
    int theava = showAvatars ? headerCount : 0;
    return new FeedItemViewHolder(v, this, this, viewType, theava, stableIds);
  }

  /**
   * Removes only the first row whose feed id equals info's id and notifies that adapter position;
   * a null info changes nothing.
   */
  public void removeItem(Feed info) {
    if (items == null) {
      items = new ArrayList<>();
    }
    if (info != null) {
      for (int pos = 0; pos < items.size(); pos++) {
        ChatItem item = items.get(pos);
        if (item.getFeed().getId().equals(info.getId())) {
          items.remove(item);
          notifyItemRemoved(pos + headerCount);
          break;
        }
      }
    }
  }

  public void setItems(List<ChatItem> s) {
    // Stores the given list reference and sends no change notification.
    this.items = s;
  }

  public void setHeader(FeedItemHolder h) {
    // A null holder removes the header: hasHeader false and headerCount 0. No notification is sent
    // here.
    hasHeader = (h != null);
    headerCount = hasHeader ? 1 : 0;
    headerHolder = h;
  }

  public void setShowAvatars(boolean showAvatars) {
    this.showAvatars = showAvatars;
  }

  /**
   * Does not store inFeed; it finds the first row with the same feed id and asks RecyclerView to
   * rebind that position.
   */
  public void updateItem(Feed inFeed) {
    if (items == null) {
      items = new ArrayList<>();
    }
    if (inFeed != null) {
      for (int pos = 0; pos < items.size(); pos++) {
        ChatItem item = items.get(pos);
        if (item.getFeed().getId().equals(inFeed.getId())) {
          notifyItemChanged(pos + headerCount);
          break;
        }
      }
    }
  }

  /**
   * Action kinds sent through AdapterListener; onActionClick sends ATTACHMENT and onMenuClick
   * sends AUDIO.
   */
  public enum ItemActionType {
    AUDIO,
    MXBUTTON,
    ATTACHMENT,
    DECLINE_SIGN,
    SIGN
  }

  /**
   * Gets row actions with the item, the clicked view and clickData.
   */
  public interface AdapterListener {
    void onItemAction(ItemActionType itemActionType, ChatItem item2, View v, Object clickData);
  }
}
