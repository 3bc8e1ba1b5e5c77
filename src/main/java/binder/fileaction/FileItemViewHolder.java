/*
 * Binds the header for one file: title, an uppercased type label, a type icon, and a creator with
 * a timestamp. The whole info block is hidden when setVisible(false) was called. Icon clicks and
 * onItemSelected go to the ItemMenuListener. The GIF play button loads the page image kept in its
 * view tags.
 */
package binder.fileaction;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.action2.FeedItemHolder;
import app.util.FileUtils;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.model2.BinderPage;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.User;
import app.res.R;
import app.text.StringUtils;

public class FileItemViewHolder extends FeedItemHolder<FileItem> implements View.OnClickListener {

    private ViewGroup containerView;

    private TextView titleView;
    private ImageView actionView;
    private RelativeLayout iconFrame;
    private TextView typeView;
    private ImageView iconView;
    private ItemMenuListener listener;

    /**
     * Receives icon taps and item selections together with the current feed entry and file.
     */
    public static interface ItemMenuListener {

        void onItemMenuClick(View view, FeedEntry feed, FileItem item);
    }

    /**
     * Defaults to visible; callers set it before binding, and each bindInfo applies it.
     */
    private boolean visible = true;

    @Override
    public void bindInfo(int position) {
        // When a header is shown, position 0 is left unbound here.
        if (showHeader && position == 0) {
            return;
        }

        // Base binding runs even when the info block is hidden.
        super.bindInfo(position);

        if (visible) {
            if (containerView != null) {
                containerView.setVisibility(View.VISIBLE);
            }
            resetIcon();
            bindTitleAndType();
            bindThumbnail();
        } else {
            if (containerView != null) {
                containerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemSelected(View view, int index) {
        if (listener != null) {
            listener.onItemMenuClick(view, feed, item);
        }
    }

    private void bindTitleAndType() {
        String title = PagePreviewHelper.getTitle(item);
        titleView.setText(title);
        String ret = FileUtils.getFileType(item);
        typeView.setVisibility(View.VISIBLE);
        // For example, a type "pdf" is shown with "PDF" in the format string; an empty type gets
        // the unknown-type text.
        if (!StringUtils.isEmpty(ret)) {
            typeView.setText(context.getString(R.string.file_type_format, ret.toUpperCase()));
        } else {
            typeView.setText(context.getString(R.string.file_type_unknown));
        }
    }

    /**
     * Hides the play button, picks the icon from the file type (or the default drawable when there
     * is no item), clears the icon tag to an empty string and removes the frame background.
     */
    private void resetIcon() {
        FileItem file = item;
        if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }

        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            if (file != null) {
                iconView.setImageResource(MediaUtils.getMediaTypeCode(FileUtils.getFileType(file)));
            } else {
                iconView.setImageResource(R.drawable.ic_file_default);
            }
            iconView.setTag(R.id.tag_icon, "");
        }

        if (iconFrame != null) {
            iconFrame.setBackground(null);
        }
    }

    public FileItemViewHolder(Context context, View view, ItemActionListener listener) {
        this(context, view, listener, false);
    }

    public FileItemViewHolder(Context context, View view, ItemActionListener listener, boolean isBindAvatar) {
        // The two-argument base flags are always opposites; the three-argument constructor passes
        // false and true.
        super(context, view, listener, isBindAvatar, !isBindAvatar);

        containerView = (ViewGroup) view.findViewById(R.id.layout_file_info);
        iconView = (ImageView) view.findViewById(R.id.iv_file_icon);
        iconView.setOnClickListener(this);
        // The icon stays hidden until resetIcon shows it during a visible bind.
        iconView.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.tv_file_title);
        actionView = (ImageView) view.findViewById(R.id.iv_gif_play);
        actionView.setOnClickListener(this);

        iconFrame = (RelativeLayout) view.findViewById(R.id.layout_file_icon);
        typeView = (TextView) view.findViewById(R.id.tv_file_type);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_gif_play) {
            // The page and the target image come from tags on the button. Only GIF pages load, and
            // the button then hides itself.
            BinderPage page = (BinderPage) v.getTag(R.id.tag_page);
            ImageView gif = (ImageView) v.getTag(R.id.tag_page_image);
            if (page != null && page.isGif()) {
                PagePreviewHelper.loadPageImage(page, gif);
                v.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_file_icon) {
            if (listener != null) {
                listener.onItemMenuClick(v, feed, item);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * The creator comes from the first page; when that gives none, it comes from the original
     * resource. The time is always the file's created time.
     */
    private void bindThumbnail() {
        User creator = null;
        FileItem file = item;
        long time = file.getCreatedTime();
        BinderPage page = file.getFirstPage();
        if (page != null) {
            creator = page.getCreator();
        }

        if (creator == null) {
            FileResource resource = file.getOriginalResource();
            if (resource != null) {
                creator = resource.getResource();
            }
        }

        bindTimestamp(creator, time);
    }

    public void setListener(ItemMenuListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
