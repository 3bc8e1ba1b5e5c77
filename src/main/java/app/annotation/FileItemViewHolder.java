/*
 * Binds one list entry into a reusable row or tile of a file list and routes taps on that view
 * back to a listener. bindWithDetails is the entry point: it stores the item and view mode, then
 * resets and fills every optional widget, including the title, count, subtitle, checkbox, share
 * and more buttons, and thumbnails. For signature entities it then builds a per-signee status list
 * and the accept/decline bar. loadThumbnail and bindSubtitle read the item and viewMode that bind
 * stored. onClick dispatches by view id and ignores taps until a bind has run. setSelectionMode
 * only changes what the next bind draws.
 */
package app.annotation;

import app.res.R;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.ImageLoader;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.User;
import app.model2.Workflow;

import app.workflow.ViewMode;
import app.binder2.MepCoreManager;
import app.util.AppLifecycle;

import app.interactor.AppContext;
import signing.FieldValueResolver;
import app.util.FileUtils;
import theme.ColorUtils;
import app.controller.ChatHelper;
import app.policy.ActionPolicy;
import app.page.BaseActivity;

public class FileItemViewHolder extends BaseViewHolder implements View.OnClickListener {
    /**
     * Last item passed to bindWithDetails. It stays null until the first bind, and onClick returns
     * early while it is null.
     */
    private ListItem item;

    /**
     * Changed only through setSelectionMode and read on the next bind. When true, loadThumbnail
     * uses the tile-style page images even in list mode, and the icon container keeps full opacity
     * in edit mode.
     */
    private boolean selectionMode = false;
    /**
     * Applies to group items. It decides whether their checkbox can appear in edit mode and
     * whether tapping a group selects it rather than opening it.
     */
    private final boolean canSelect;
    /**
     * Gates the checkbox for non-group items only. The two shorter constructors pass true for it.
     */
    private final boolean canCheck;
    private final CheckBox checkBox;
    /**
     * When false, the general share-button rule hides the share button. The signature-status
     * branches later in bindWithDetails set it visible regardless of this flag.
     */
    private boolean showActions;
    private RelativeLayout selectionBackground;
    private View divider;

    private final RelativeLayout container;
    private final TextView titleView;
    private final TextView countView;
    private final ImageView moreButton;
    public final ImageView thumbnail;
    public final ImageView secondaryThumbnail;
    private final ImageView shareButton;
    private final TextView subtitleView;
    private final ImageView badgeView;
    public final ProgressBar progressBar;
    private final ImageView hiddenIconOne;
    private final ImageView hiddenIconTwo;
    private final ImageView menuButton;
    private final ImageView statusIcon;
    /**
     * Shown only when a large GIF is deferred. It then carries the page and target ImageView as
     * tags for onClick to load.
     */
    private ImageView pendingIcon;
    private final TextView infoView;
    private final View actionsContainer;
    private final LinearLayout fileListLayout;
    private final Button acceptButton;
    private final Button declineButton;
    private final ImageView typeIcon;
    /**
     * Given the surface color whenever a page-backed thumbnail is loaded in tile or selection
     * mode.
     */
    private View overlay;

    private BaseActivity.Listener listener;

    private ViewMode viewMode;

    /**
     * Shorthand that uses canSelect false and canCheck true.
     */
    public FileItemViewHolder(View itemView, ItemAdapter binder,
                              BaseActivity.Listener listener, boolean showActions) {
        this(itemView, binder, false, listener, showActions);
    }

    /**
     * Shorthand that uses canCheck true.
     */
    public FileItemViewHolder(View itemView, ItemAdapter binder, boolean canSelect,
                              BaseActivity.Listener listener, boolean showActions) {
        this(itemView, binder, canSelect, true, listener, showActions);
    }

    /**
     * Each widget is looked up by id and most uses are null-checked, so the same holder serves
     * layouts that omit some views. Views that take taps get this holder as their click listener.
     */
    public FileItemViewHolder(View itemView, ItemAdapter binder, boolean canSelect,
                              boolean canCheck, BaseActivity.Listener listener, boolean showActions) {
        super(itemView, binder);
        this.canSelect = canSelect;
        this.canCheck = canCheck;
        this.listener = listener;
        this.showActions = showActions;
        // A tap anywhere else on the row falls to the final else branch of onClick, which opens or
        // selects the item.
        itemView.setOnClickListener(this);

        // Bind the widgets here
        selectionBackground = itemView.findViewById(R.id.rl_view_mode_container);
        divider = itemView.findViewById(R.id.grid_item_divider);
        container = itemView.findViewById(R.id.icon_container);
        titleView = itemView.findViewById(R.id.tv_title);
        countView = itemView.findViewById(R.id.tv_file_count);
        moreButton = itemView.findViewById(R.id.iv_icon);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }
        thumbnail = itemView.findViewById(R.id.ci_thumbnail);
        checkBox = itemView.findViewById(R.id.cb_check);
        secondaryThumbnail = itemView.findViewById(R.id.ci_thumbnail_secondary);
        shareButton = itemView.findViewById(R.id.iv_share);
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }
        subtitleView = itemView.findViewById(R.id.tv_subtitle);
        badgeView = itemView.findViewById(R.id.iv_badge);
        progressBar = itemView.findViewById(R.id.pb_progress);
        // Both hidden icons are set to GONE here, and no other code in this class touches them.
        hiddenIconOne = itemView.findViewById(R.id.iv_hidden_icon_1);
        if (hiddenIconOne != null) {
            hiddenIconOne.setVisibility(View.GONE);
        }

        hiddenIconTwo = itemView.findViewById(R.id.iv_hidden_icon_2);
        if (hiddenIconTwo != null) {
            hiddenIconTwo.setVisibility(View.GONE);
        }

        menuButton = itemView.findViewById(R.id.iv_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }
        statusIcon = itemView.findViewById(R.id.iv_status);
        pendingIcon = itemView.findViewById(R.id.iv_pending_img);
        if (pendingIcon != null) {
            pendingIcon.setOnClickListener(this);
        }

        infoView = itemView.findViewById(R.id.tv_info);
        actionsContainer = itemView.findViewById(R.id.llyt_btns);
        fileListLayout = itemView.findViewById(R.id.llyt_files);

        acceptButton = itemView.findViewById(R.id.receiver_accept);
        declineButton = itemView.findViewById(R.id.decline_btn);
        if (acceptButton != null) {
            acceptButton.setOnClickListener(this);
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(this);
        }

        typeIcon = itemView.findViewById(R.id.iv_icon_one);
        if (typeIcon != null) {
            typeIcon.setVisibility(View.GONE);
        }

        overlay = itemView.findViewById(R.id.overlay);
    }

    /**
     * Rebuilds one inflated row per signee that has pages. removeAllViews runs first, so rebinding
     * a recycled holder does not append a second copy of the list. An empty signee list leaves the
     * layout empty.
     */
    private void bindFileList(SignDocument sign, boolean boardPending) {
        fileListLayout.removeAllViews();

        List<Submission> signees = sign.getSigneesWithPages();
        for (Submission item : signees) {
            // Inflated with attachToRoot false so the layout params come from the parent. The row
            // is added explicitly at the end of the loop.
            View view = LayoutInflater.from(fileListLayout.getContext()).inflate(R.layout.w_sign_as_file_list_item, fileListLayout, false);

            MXCoverView coverView = view.findViewById(R.id.ci_thumbnail);
            AppCompatImageView badgeView = view.findViewById(R.id.ti_badge);

            // Owners among board collaborators get a user cover and a badge only when they have
            // full access. Every other actor gets an item cover and a badge only when AppLifecycle
            // reports it as external.
            User user = item.getActor();
            if (user instanceof BoardCollaborator) {
                BoardCollaborator bc = (BoardCollaborator) user;
                if (bc.isOwner()) {
                    CoverLoader.loadUserCover(coverView, bc);

                    badgeView.setVisibility(AppLifecycle.hasFullAccess(bc.getPermissions()) ? View.VISIBLE : View.GONE);
                } else {
                    CoverLoader.loadItemCover(coverView, user, false);

                    badgeView.setVisibility(AppLifecycle.isExternalUser(user) ? View.VISIBLE : View.GONE);
                }
            } else {
                CoverLoader.loadItemCover(coverView, user, false);

                badgeView.setVisibility(AppLifecycle.isExternalUser(user) ? View.VISIBLE : View.GONE);
            }

            TextView nameView = view.findViewById(R.id.tv_title);
            nameView.setText(DisplayNames.fallbackName(user));

            TextView statusView = view.findViewById(R.id.tv_status);
            TextView timeView = view.findViewById(R.id.tv_date);
            TextView infoView = view.findViewById(R.id.tv_extra);
            // Time and extra lines start hidden on each freshly inflated row. Only the declined
            // case and status 4 reveal them.
            timeView.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
            // When the board is pending, every signee shows the Pending label and its own status
            // is not consulted.
            if (boardPending) {
                statusView.setText(R.string.Pending);
            } else {
                // A status outside 0 to 5 matches no case, so the status text stays whatever the
                // inflated layout holds.
                int status = item.getStatus();
                switch (status) {
                    case 0:
                        statusView.setText(R.string.PENDING_CONFIRMATION);
                        break;

                    case 1:
                        statusView.setText(R.string.Signed);
                        break;

                    case 2:
                        // For voided documents, the label depends on whether FieldValueResolver
                        // still treats this signee as pending.
                        if (FieldValueResolver.isPendingSignee(item)) {
                            statusView.setText(R.string.Voided_Received);
                        } else {
                            statusView.setText(R.string.Voided_Sent);
                        }
                        break;

                    // Declined is the only case that shows both extra lines: the decline time,
                    // prefixed by a label, and the signee's message formatted through
                    // R.string.Writer.
                    case 3:
                        statusView.setText(R.string.Declined);

                        timeView.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.VISIBLE);
                        timeView.setText(fileListLayout.getContext().getString(R.string.Decline_On) + " " + DialogUtils.formatTime(timeView.getContext(), item.getUpdatedTime()));
                        infoView.setText(AppContext.getFormattedString(R.string.Writer, item.getMessage()));
                        break;

                    // Shows only the time line, prefixed by the same text used for the status.
                    case 4:
                        statusView.setText(R.string.Share_contents_Info);

                        timeView.setVisibility(View.VISIBLE);
                        timeView.setText(fileListLayout.getContext().getString(R.string.Share_contents_Info) + " " + DialogUtils.formatTime(timeView.getContext(), item.getUpdatedTime()));
                        break;

                    case 5:
                        statusView.setText(R.string.Pending);
                        break;
                }
            }

            fileListLayout.addView(view);
        }
    }

    /**
     * Creates a new drawable on each call: a rectangle filled with the theme's surface-container
     * color and a 2dp outline stroke. dpToPx converts the stroke width for the target's screen
     * density.
     */
    private static Drawable createSelectionDrawable(View target) {
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setColor(ColorUtils.getColor(target, R.attr.colorSurfaceContainer));
        bgDrawable.setStroke(UiUtils.dpToPx(target.getContext(), 2f), ColorUtils.getColor(target, R.attr.colorOutline));
        return bgDrawable;
    }

    /**
     * Picks the image for one thumbnail view. Tile or selection mode loads the page cover, while
     * list mode shows a static file-type icon. The pending icon is hidden first so a recycled
     * holder never keeps a stale tap prompt. Only the deferred-GIF branch shows it again.
     */
    private void loadThumbnail(ImageView thumbnail) {
        BinderPage cover = this.item.getPage();
        if (this.pendingIcon != null) {
            this.pendingIcon.setVisibility(View.GONE);
        }
        if (this.viewMode == ViewMode.TILE || this.selectionMode) {
            // With no page, a static icon is used. thumbnail_tag is cleared here, as in each
            // branch that sets a fixed resource, and the icon is centered without scaling.
            if (cover == null) {
                thumbnail.setTag(R.id.thumbnail_tag, null);
                Entity entity = this.item.getEntity();
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                if (entity instanceof FileItem) {
                    thumbnail.setImageResource(FileUtils.getFileIconRes((FileItem) entity, true));
                } else {
                    thumbnail.setImageResource(R.drawable.ic_holder_file);
                }
            } else if (cover.getPageType() == 0) {
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.loadPageThumbnail(cover, thumbnail);
                if (this.overlay != null) {
                    this.overlay.setBackgroundColor(ColorUtils.getColor(this.overlay, R.attr.colorSurfaceContainer));
                }
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (cover.isGif()) {
                    // GIFs over 2 MB wait for a tap unless auto-play is allowed or the original is already local
                    if (DialogUtils.isAutoPlayEnabledForData() || cover.isOriginalImageExist() || cover.getOriginalResource() == null || cover.getOriginalResource().getSize() <= 2 * 1024 * 1024) {
                        if (this.pendingIcon != null) {
                            this.pendingIcon.setVisibility(View.GONE);
                        }
                        PagePreviewHelper.loadPageImage(cover, thumbnail);
                    } else {
                        // Deferred GIF: the image is blanked and the pending icon shown, tagged
                        // with the page and the target view. Both thumbnail views run through this
                        // method for the same item, so the tags end up pointing at whichever view
                        // was handled last.
                        thumbnail.setTag(R.id.thumbnail_tag, null);
                        thumbnail.setImageDrawable(null);
                        if (this.pendingIcon != null) {
                            this.pendingIcon.setVisibility(View.VISIBLE);
                            this.pendingIcon.setTag(R.id.pending_image_tag, cover);
                            this.pendingIcon.setTag(R.id.pending_image_view_tag, thumbnail);
                        }
                    }
                } else if (cover.getPageType() == 60 && !cover.hasThumbnail()) {
                    thumbnail.setTag(R.id.thumbnail_tag, null);
                    thumbnail.setImageResource(R.drawable.ic_holder_page);
                } else {
                    ImageLoader.loadPageThumbnail(cover, thumbnail);
                }
                if (this.overlay != null) {
                    this.overlay.setBackgroundColor(ColorUtils.getColor(this.overlay, R.attr.colorSurfaceContainer));
                }
            }
        } else {
            if (this.pendingIcon != null) {
                this.pendingIcon.setVisibility(View.GONE);
            }
            // List mode passes false to getFileIconRes, where tile mode passes true. Non-file
            // entities fall back to ic_thumb_file.
            if (thumbnail != null) {
                Entity entity = this.item.getEntity();
                if (entity instanceof FileItem) {
                    thumbnail.setImageResource(FileUtils.getFileIconRes((FileItem) entity, false));
                } else {
                    thumbnail.setImageResource(R.drawable.ic_thumb_file);
                }
            }
        }
    }

    /**
     * Keeps the checkbox in step with the selected state set through the base class.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (this.checkBox != null) {
            this.checkBox.setChecked(selected);
        }
    }

    /**
     * Shorthand with no ChatHelper and no ActionPolicy. A null ChatHelper only reaches
     * BinderUtil.getEarliestStart, for type-10 groups. A null policy leaves pending-signature
     * buttons enabled as they were.
     */
    public void bind(ListItem item, int position, boolean selected, ViewMode viewMode) {
        bindWithDetails(item, position, selected, null, viewMode, null);
    }

    /**
     * Holders are recycled, so every optional widget is reset or set on each call. item and
     * viewMode are stored first because bindSubtitle and loadThumbnail read them. The signature
     * block runs last and overrides the info, share, list and actions visibility set earlier.
     */
    public void bindWithDetails(ListItem item, int position, boolean selected, ChatHelper ch, ViewMode viewMode, ActionPolicy actionPolicy) {
        this.item = item;
        this.viewMode = viewMode;

        // The divider and the info line both appear only for folder items.
        if (this.divider != null) {
            this.divider.setVisibility(item.isFolder() ? View.VISIBLE : View.GONE);
        }

        if (this.infoView != null) {
            if (item.isFolder()) {
                this.infoView.setVisibility(View.VISIBLE);
                this.infoView.setText(R.string.Share_contents_Info);
            } else {
                this.infoView.setVisibility(View.GONE);
            }
        }

        if (this.titleView != null) {
            // Types 10 and 30 get fixed titles. Type 20 swaps the exact name "Transactions" for
            // its localized string. Every other name is shown as stored.
            if (item.getType() == 10) {
                this.titleView.setText(R.string.Shared_Files_Title);
            } else if (item.getType() == 30) {
                this.titleView.setText(R.string.Delete_Confirm);
            } else if (item.getType() == 20) {
                if ("Transactions".equals(item.getName())) {
                    this.titleView.setText(R.string.Transactions);
                } else {
                    this.titleView.setText(item.getName());
                }
            } else {
                this.titleView.setText(item.getName());
            }
        }

        // The count shows only when the page's file resource reports at least two items. For
        // example, a count of 3 shows the formatted text at 0.6 alpha, while a count of 1 or a
        // missing page or resource hides it.
        if (this.countView != null) {
            if (item.getPage() != null && item.getPage().getFileResource() != null) {
                int countValue = item.getPage().getFileResource().getCount();
                if (countValue >= 2) {
                    this.countView.setText(AppContext.getAppContext().getString(R.string.Sign_file_in_x_items, countValue));
                    this.countView.setAlpha(0.6f);
                    this.countView.setVisibility(View.VISIBLE);
                } else {
                    this.countView.setVisibility(View.GONE);
                }
            } else {
                this.countView.setVisibility(View.GONE);
            }
        }

        // Runs after viewMode is stored, because the subtitle is hidden in TILE mode.
        bindSubtitle(item);

        if (this.moreButton != null) {
            this.moreButton.setImageResource(this.viewMode == ViewMode.LIST ? R.drawable.ic_btn_list_more : R.drawable.ic_btn_grid_more);
        }

        // LIST mode clears the container background by passing resource 0. Other modes fill it
        // with the surface-container color.
        if (this.viewMode == ViewMode.LIST) {
            if (this.container != null) {
                this.container.setBackgroundResource(0);
            }
        } else if (this.container != null) {
            this.container.setBackgroundColor(ColorUtils.getColor(this.container, R.attr.colorSurfaceContainer));
        }

        if (this.container != null) {
            // In edit mode outside selection mode, the icons dim to 0.3 alpha. Otherwise they stay
            // at 1.0.
            this.container.setAlpha(this.binder.isEditMode() && !this.selectionMode ? 0.3f : 1.0f);
        }

        if (this.checkBox != null) {
            boolean showCheck;
            // Groups show the checkbox only when canSelect is set and the binder is in edit mode.
            // Other items also need canCheck, plus either their own selectable flag or the binder
            // allowing any selection.
            if (item.isGroup()) {
                showCheck = this.canSelect && this.binder.isEditMode();
                this.checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
            } else {
                showCheck = this.binder.isEditMode() && this.canCheck && (item.isSelectable() || this.binder.allowsAnySelection());
                this.checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
                if (this.selectionBackground != null) {
                    // Only non-group items get the outlined selection background. It is driven by
                    // the binder's checked state for this position, with id 0L.
                    if (this.binder.isItemChecked(position, 0L)) {
                        Drawable bgDrawable = createSelectionDrawable(this.selectionBackground);
                        this.selectionBackground.setBackground(bgDrawable);
                    } else {
                        this.selectionBackground.setBackgroundColor(ColorUtils.getColor(this.selectionBackground, R.attr.colorSurfaceContainer));
                    }
                }
            }
            // The checked state is applied whether or not the checkbox is visible.
            this.checkBox.setChecked(this.binder.isItemChecked(position, 0L));
        }

        if (this.shareButton != null) {
            // Edit mode, an unselectable, shared or hidden item, or showActions being false each
            // hide the share button. For example, a selectable, unshared, visible file outside
            // edit mode with showActions true shows it.
            boolean hideShare = this.binder.isEditMode();
            if (!item.isSelectable() || item.isShared() || item.isHidden()) {
                hideShare = true;
            }
            if (!this.showActions) {
                hideShare = true;
            }
            // Groups also need the row to be selected. Type-10 groups additionally need
            // MediaUtils.isRecentFile to pass against the earliest start taken from the
            // ChatHelper.
            if (item.isGroup()) {
                if (item.getType() == 10) {
                    boolean endOfDay = MediaUtils.isRecentFile(item, BinderUtil.getEarliestStart(ch));
                    this.shareButton.setVisibility(selected && !hideShare && endOfDay ? View.VISIBLE : View.GONE);
                } else {
                    this.shareButton.setVisibility(selected && !hideShare ? View.VISIBLE : View.GONE);
                }
            } else {
                this.shareButton.setVisibility(hideShare ? View.GONE : View.VISIBLE);
            }
        }

        if (this.moreButton != null) {
            // The more button hides in edit mode or when the item is not previewable. Its image
            // was already chosen by view mode above.
            boolean hideMore = this.binder.isEditMode() || !item.isPreviewable();
            this.moreButton.setVisibility(hideMore ? View.GONE : View.VISIBLE);
        }

        if (this.statusIcon != null) {
            this.statusIcon.setVisibility(item.isSelectable() ? View.VISIBLE : View.GONE);
        }

        boolean list = this.viewMode == ViewMode.LIST;
        // Groups get fixed icons in list and tile variants. Shared groups use the environment
        // icons and show typeIcon when the item has a badge. Other groups are picked by type 10,
        // type 20 or any other value, and hide typeIcon.
        if (item.isGroup()) {
            if (this.thumbnail != null) {
                if (item.isShared()) {
                    if (this.viewMode == ViewMode.LIST) {
                        this.thumbnail.setImageResource(R.drawable.shared_in_emvironment_grey);
                    } else {
                        this.thumbnail.setImageResource(R.drawable.ic_thumb_media_in_environment);
                    }
                    if (this.typeIcon != null) {
                        this.typeIcon.setVisibility(item.hasBadge() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    switch (item.getType()) {
                        case 10:
                            this.thumbnail.setImageResource(list ? R.drawable.ic_thumb_media_shared : R.drawable.ic_thumb_media_shared_2);
                            break;
                        case 20:
                            this.thumbnail.setImageResource(list ? R.drawable.ic_thumb_cot : R.drawable.ic_thumb_cot_2);
                            break;
                        default:
                            this.thumbnail.setImageResource(list ? R.drawable.ic_thumb_folder : R.drawable.ic_thumb_folder_2);
                            break;
                    }

                    if (this.typeIcon != null) {
                        this.typeIcon.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Non-group items load both thumbnail views through the same page logic.
            if (this.thumbnail != null) {
                loadThumbnail(this.thumbnail);
            }
            if (this.secondaryThumbnail != null) {
                loadThumbnail(this.secondaryThumbnail);
            }
        }

        // The progress bar, menu, file list and actions bar are reset on every bind. The progress
        // bar is also tagged with the current item.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
            this.progressBar.setTag(item);
        }
        if (this.menuButton != null) {
            this.menuButton.setVisibility(View.GONE);
        }
        if (this.fileListLayout != null) {
            this.fileListLayout.setVisibility(View.GONE);
        }
        if (this.actionsContainer != null) {
            this.actionsContainer.setVisibility(View.GONE);
        }
        if (item.isSignature()) {
            // isSignature must imply that the entity is a SignDocument. The cast throws otherwise.
            SignDocument doc = (SignDocument) item.getEntity();
            boolean threadPending;

            // Sign statuses other than 20, 30, 0 and 40 keep the defaults set above.
            switch (doc.getSignStatus()) {
                case 20:
                    threadPending = false;

                    // threadPending is set only for a board whose type-one-hundred check passes
                    // and whose last workflow has status 30. It later hides the actions bar and
                    // marks every signee row Pending.
                    Board board = new Board(doc.getBoardId());
                    if (board.isTypeOneHundred()) {
                        Workflow lastWorkflow = board.getLastWorkflow();
                        if (lastWorkflow != null && lastWorkflow.getStatus() == 30) {
                            threadPending = true;
                        }
                    }

                    if (this.fileListLayout != null) {
                        this.fileListLayout.setVisibility(View.VISIBLE);
                        bindFileList(doc, threadPending);
                    }

                    if (this.infoView != null) {
                        // INVISIBLE, not GONE, so the info line keeps its space while the signee
                        // list shows.
                        this.infoView.setVisibility(View.INVISIBLE);
                    }

                    // Forced visible here, overriding the edit-mode and showActions rule applied
                    // earlier.
                    if (this.shareButton != null) {
                        this.shareButton.setVisibility(View.VISIBLE);
                    }

                    // The actions bar needs a next pending signee that FieldValueResolver treats
                    // as pending, that has not submitted, and a thread that is not pending.
                    // Without a pending signee, it is hidden.
                    Submission pendingSignee = doc.getNextPendingSignee();
                    if (this.actionsContainer != null && pendingSignee != null) {
                        if (!FieldValueResolver.isPendingSignee(pendingSignee) || pendingSignee.isSubmitted() || threadPending) {
                            this.actionsContainer.setVisibility(View.GONE);
                        } else {
                            Board b = new Board();
                            b.setBoardId(item.getEntity().getBoardId());

                            // Boards that fail the type check and whose notification manager is
                            // not allowed hide the bar. Nothing follows the switch, so this return
                            // only skips the remaining button setup.
                            if (!b.isTypeOneHundred() && !MepCoreManager.getInstance().getNotificationManager().isAllowed()) {
                                this.actionsContainer.setVisibility(View.GONE);
                                return;
                            }

                            this.actionsContainer.setVisibility(View.VISIBLE);

                            // An inactive board disables both buttons and greys the accept text. A
                            // type-one-hundred board enables both in the primary color. Any other
                            // board follows the policy; with no policy, only the accept text color
                            // is set.
                            if (b.isInactive()) {
                                this.declineButton.setEnabled(false);
                                this.acceptButton.setEnabled(false);
                                this.acceptButton.setTextColor(ColorUtils.getColor(this.acceptButton, R.attr.colorOnSurfaceVariant));
                            } else {
                                if (b.isTypeOneHundred()) {
                                    this.declineButton.setEnabled(true);
                                    this.acceptButton.setEnabled(true);
                                    this.acceptButton.setTextColor(ColorUtils.getColor(this.acceptButton, R.attr.colorPrimary));
                                } else {
                                    if (actionPolicy != null) {
                                        this.declineButton.setEnabled(actionPolicy.isAllowed());
                                        this.acceptButton.setEnabled(actionPolicy.isAllowed());
                                        this.acceptButton.setTextColor(ColorUtils.getColor(this.acceptButton, actionPolicy.isAllowed() ? R.attr.colorPrimary : R.attr.colorOnSurfaceVariant));
                                    } else {
                                        this.acceptButton.setTextColor(ColorUtils.getColor(this.acceptButton, R.attr.colorPrimary));
                                    }
                                }
                            }
                        }
                    } else {
                        if (this.actionsContainer != null) {
                            this.actionsContainer.setVisibility(View.GONE);
                        }
                    }

                    break;
                // Status 30 shows the info line and share button with no signee list or actions.
                case 30:
                    if (this.infoView != null) {
                        this.infoView.setVisibility(View.VISIBLE);
                        this.infoView.setText(R.string.Share_contents_Info);
                    }

                    if (this.shareButton != null) {
                        this.shareButton.setVisibility(View.VISIBLE);
                    }

                    if (this.fileListLayout != null) {
                        this.fileListLayout.setVisibility(View.GONE);
                    }
                    if (this.actionsContainer != null) {
                        this.actionsContainer.setVisibility(View.GONE);
                    }
                    break;
                // Statuses 0 and 40 share the pending-confirmation label. They also show the share
                // button and hide the list and actions.
                case 0:
                case 40:
                    if (this.fileListLayout != null) {
                        this.fileListLayout.setVisibility(View.GONE);
                    }

                    if (this.infoView != null) {
                        this.infoView.setVisibility(View.VISIBLE);
                        this.infoView.setText(R.string.PENDING_CONFIRMATION);
                    }

                    if (this.shareButton != null) {
                        this.shareButton.setVisibility(View.VISIBLE);
                    }
                    if (this.actionsContainer != null) {
                        this.actionsContainer.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before any bind are ignored.
        if (this.item == null) {
            return;
        }
        int id = v.getId();
        // Share, menu and icon taps pass the adapter's layout position and item id to the
        // listener. Accept and decline pass only the position.
        if (id == R.id.iv_share) {
            if (this.listener != null) {
                this.listener.onShareClick(this.shareButton, super.getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.iv_menu) {
            if (this.listener != null) {
                this.listener.onInfoClick(itemView, super.getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.iv_pending_img) {
            // Hides the tap prompt, then loads the page and target view that loadThumbnail stored
            // in this icon's tags.
            v.setVisibility(View.GONE);
            PagePreviewHelper.loadPageImage((BinderPage) v.getTag(R.id.pending_image_tag), (ImageView) v.getTag(R.id.pending_image_view_tag));
        } else if (id == R.id.iv_icon) {
            if (this.listener != null) {
                this.listener.onIconClick(this.moreButton, super.getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.receiver_accept) {
            if (this.listener != null) {
                this.listener.onAcceptClick(getLayoutPosition());
            }
        } else if (id == R.id.decline_btn) {
            if (this.listener != null) {
                this.listener.onDeclineClick(getLayoutPosition());
            }
        } else {
            // Groups without canSelect open on tap. Otherwise, if the binder allows this holder to
            // select and the item is selectable or the binder allows any selection, the tap is
            // treated as a selection. The checkbox and background mirror the base class's checked
            // state before the listener hears of the change. Every other tap opens the item.
            if (this.item.isGroup() && !this.canSelect) {
                if (this.listener != null) {
                    this.listener.onItemClick(itemView, super.getLayoutPosition(), getItemId());
                }
            } else if (this.binder.canSelect(this) && (this.item.isSelectable() || this.binder.allowsAnySelection())) {
                if (this.checkBox != null) {
                    this.checkBox.setChecked(super.isChecked());
                }
                if (this.selectionBackground != null) {
                    if (super.isChecked()) {
                        Drawable bgDrawable = createSelectionDrawable(this.selectionBackground);
                        this.selectionBackground.setBackground(bgDrawable);
                    } else {
                        this.selectionBackground.setBackgroundColor(ColorUtils.getColor(this.selectionBackground, R.attr.colorSurfaceContainer));
                    }
                }
                if (this.listener != null) {
                    this.listener.onItemSelectionChanged(itemView, super.getLayoutPosition(), getItemId(), super.isChecked());
                }
            } else {
                if (this.listener != null) {
                    this.listener.onItemClick(itemView, super.getLayoutPosition(), getItemId());
                }
            }
        }
    }

    /**
     * Takes effect only on the next bind.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    /**
     * Builds the subtitle from the folder path for folders, or the file name otherwise, wrapped in
     * the Sent_by_P format. It is hidden when the text is empty or in TILE mode. Called before any
     * bind, viewMode is null, which is not TILE.
     */
    public void bindSubtitle(ListItem item) {
        if (this.subtitleView != null && item != null) {
            StringBuilder builder = new StringBuilder();
            String subtitle = DialogUtils.formatTitle(AppContext.getAppContext(), item.isFolder() ? item.getFolder().getPath() : item.getFileName());
            subtitle = builder.append(AppContext.getFormattedString(R.string.Sent_by_P, subtitle)).toString();
            this.subtitleView.setText(subtitle);
            this.subtitleView.setVisibility(!TextUtils.isEmpty(subtitle) && this.viewMode != ViewMode.TILE ? View.VISIBLE : View.GONE);
        }
    }
}
