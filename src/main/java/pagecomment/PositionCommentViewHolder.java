/*
 * Binds the header of the position comment screen. It has a page preview marked with the comment's
 * position and a row with the author's avatar, name, time and text. setItem chooses the page
 * either from arguments, for a new comment at given coordinates, or from the item, and bindInfo
 * fills the row or hides it. The preview is loaded after binding from a cached thumbnail path or a
 * fetched one, with a drawn placeholder when no path is available. Long presses on the text are
 * forwarded to the item view's own long click.
 */
package pagecomment;

import app.res.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import app.action2.FeedItemHolder;

import app.interactor.AppContext;

import app.media2.DateTimeUtils;
import app.media2.FeedPresenter;
import app.media2.DisplayNames;
import app.media2.CommentUtil;
import app.media2.PagePreviewHelper;

import richtext.RichTextItem;

import java.net.MalformedURLException;
import java.net.URL;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;

public class PositionCommentViewHolder extends FeedItemHolder<CommentPositionBinder> {
	
	/**
	 * Coordinates taken from the arguments; they are used only while the item has no id.
	 */
	private float pageX, pageY;
	private PositionCommentPreview previewView;

	private Bundle args;
	/**
	 * Either built from the arguments with just binder and page ids, or taken from the item in
	 * setItem.
	 */
	private BinderPage page;

	private RelativeLayout header;
	private MXAvatarImageView avatarView;
	private NameAndTimeTextView nameTimeView2;
	private FlexibleRichTextView contentView;

	public PositionCommentViewHolder(Context context, View itemView, ItemActionListener listener) {
		this(context, itemView, listener, false);
	}
	/**
	 * Always returns true, so the long press counts as handled once the item view's long click has
	 * run.
	 */
	private static boolean triggerLongClick(View itemView, View richTextView) {
		itemView.performLongClick();
		return true;
	}
	private void loadPreview() {
		loadThumbnail();
	}

	private void loadThumbnail() {
		// Nothing is shown until setItem has chosen a page.
		if (page == null) {
			return;
		}

		String thumbnailPath = page.getThumbnailPath();
		// With no stored path the thumbnail is fetched and shown from the callback; a failure is
		// only logged and leaves the preview as it was.
		if (TextUtils.isEmpty(thumbnailPath)) {
			page.setThumbnailPath(new Entity.Callback() {
				@Override
				public void onSuccess(String pageId, String thumbnailPath) {
					showPreviewImage(thumbnailPath);
				}

				@Override
				public void onProgress(String pageId, long totalSize, long offset) {
				}

				@Override
				public void onError(String pageId, int errorCode, String errorMsg) {
					Log.e("downloadThumbnailPath", "errorCode={}, message={}",
							errorCode, errorMsg);
				}
			});
		} else {
			showPreviewImage(thumbnailPath);
		}
	}

	private void showPreviewImage(String thumbnailPath) {
		int menuId = 0;
		int pageX = (int) this.pageX;
		int pageY = (int) this.pageY;
		// A saved comment, one with a non-empty id, uses its own index and stored x and y. A new
		// comment keeps marker 0 and the argument coordinates, truncated to int.
		if (!TextUtils.isEmpty(item.getId())) {
			menuId = item.getPositionCommentIndex();
			pageX = item.getX();
			pageY = item.getY();
		}

		// An empty path falls back to a placeholder drawable for the page, converted to a bitmap.
		if (TextUtils.isEmpty(thumbnailPath)) {
			Drawable drawable = PagePreviewHelper.createPagePlaceholder(page);
			previewView.setPreviewImage(DialogUtils.drawableToBitmap(drawable), menuId, (int) page.getWidth(), (int) page.getHeight(), pageX, pageY, page.getRotate());
		} else {
			previewView.setPreviewPath(thumbnailPath, menuId, (int) page.getWidth(), (int) page.getHeight(), pageX, pageY, page.getRotate());
		}
	}

	private void onPreviewClick(View view) {
		// Only acts once a feed is bound; the board object is built from the feed's binder id
		// alone.
		if (feed != null) {
			Board binder = new Board();
			binder.setObjectId(feed.getBinderId());
			BinderPage page = item.getPage();
			if (page != null) {
				FileItem fileItem = page.getFile();
				if (fileItem != null) {
					FolderItem folderItem = fileItem.getParentFolder();
					// Pages whose folder type is 20 open in page detail; everything else goes to
					// navigateToPageViewFull.
					if (folderItem != null && folderItem.getFolderType() == 20) {
						Navigator.navigateToPageViewWithFlags(activity, binder, page, true, true, true);
						return;
					}
				}
			}
			// The fallback uses item.getPage(), not the page field that setItem may have built
			// from the arguments.
			Navigator.navigateToPageViewFull(context, binder, item.getPage());
		}
	}

	@Override
	public void setItem(CommentPositionBinder item) {
		super.setItem(item);
		// All four keys are required; otherwise the page comes from the item. The float
		// coordinates are cast to int before being stored, so x = 40.9 becomes 40.0.
		if(args != null && args.containsKey("pageId") && args.containsKey("binderId") && args.containsKey("x") && args.containsKey("y")) {
			String binderId = args.getString("binderId");
			String pageId = args.getString("pageId");
			page = new BinderPage();
			page.setObjectId(binderId);
			page.setId(pageId);

			pageX = (int)args.getFloat("x");
			pageY = (int)args.getFloat("y");
		} else {
			page = this.item.getPage();
		}
	}

	@Override
	public void bindInfo(int position) {
		super.bindInfo(position);
		// Posted so the preview loads after the current binding pass rather than inside it.
		previewView.post(() -> loadPreview());
		// The header stays hidden for a compact holder whose feed has comments, for a missing
		// item, and for an item without an object id.
		if (compact && feed.getTotalComments() != 0
				|| item == null
				|| TextUtils.isEmpty(item.getObjectId())) {
			header.setVisibility(View.GONE);
			return;
		}
		header.setVisibility(View.VISIBLE);
		BoardCollaborator member = item.getActor();
		if (nameTimeView2 != null) {
			String name = DisplayNames.preferredNameForBinder(member, new Board(item.getObjectId()));
			String time = DateTimeUtils.formatDateOrTimeToday(item.getCreatedTime());
			nameTimeView2.setNameAndTime(name, time);
		}
		String avatarUrl = null;
		// A null member leaves the URL null, but the initials are still passed to the avatar view.
		if (member != null) {
			avatarUrl = FeedPresenter.getAvatarUrl(member);
		}
		if (avatarView != null) {
			avatarView.setImagePath(avatarUrl, DisplayNames.initialsOfUser(member));
		}
		if (contentView != null) {
			String text = CommentUtil.getTitle(item);
			// A modified comment gets a fixed marker string appended to its text before it goes to
			// the rich text view.
			if (item.isModified()) {
				text += "~!@#_EDIT_TAG_~!@#";
			}
			contentView.setText(text);
		}

	}

	/**
	 * Must be called before setItem, which reads these arguments to pick the page and coordinates.
	 */
	public void setArgs(Bundle args) {
		this.args = args;
	}

	public PositionCommentViewHolder(Context context, View itemView, ItemActionListener listener,
			boolean compact) {
		super(context, itemView, listener, compact);
		previewView = (PositionCommentPreview) itemView.findViewById(R.id.position_comment_preview);
		// Compact holders never react to a preview click.
		if (!compact) {
			previewView.setOnClickListener(view -> onPreviewClick(view));
		}

		header = (RelativeLayout) itemView.findViewById(R.id.comment_header);
		// Hidden until bindInfo decides the item has enough data to show.
		header.setVisibility(View.GONE);
		avatarView = (MXAvatarImageView) itemView.findViewById(R.id.avatar);
		nameTimeView2 = (NameAndTimeTextView) itemView.findViewById(R.id.name_and_time);

		contentView = (FlexibleRichTextView) itemView.findViewById(R.id.comment_text);
		contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
			@Override
			public void onRichItemClick(RichTextItem rti) {

			}

			@Override
			public void onViewClick(View view) {

			}

			@Override
			public boolean onViewLongClick(View view) {
				return triggerLongClick(itemView, view);
			}

			@Override
			public void onSecondaryClick(View view) {

			}

			@Override
			public void onImageClick(android.widget.ImageView iv) {
				// The image view's tag holds the URL. A malformed URL only prints its stack trace,
				// and nothing is opened.
				String url = (String) iv.getTag();
				if (!TextUtils.isEmpty(url)) {
					URL uri = null;
					try {
						uri = new URL(url);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					}
					UiUtils.openUrl(AppContext.getAppContext(), uri);
				}
			}
		});

		// Long presses outside the rich text callbacks are forwarded the same way, so both paths
		// lead to the item view.
		contentView.setOnLongClickListener(view -> triggerLongClick(itemView, view));
	}
}
