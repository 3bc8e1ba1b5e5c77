package com.belrazo.binder.ui.pageview;

import annotate.ErrorListener;
import annotate.StringCallback;
import app.binder2.MepCoreManager;
import camera.BasicCameraController;
import camera.CameraController;
import camera2.Camera2Controller;
import chat.ChatHelper;
import app.config.BooleanResourceCache;
import core.AppResources;
import fileinfo.FileInfoFragment;
import fileinfo.FilePresenter;
import gesture.GestureListener;
import app.interactor.ResultCallback;
import livechat.ClientDelegate;
import media2.BinderTypeUtils;
import app.media2.BinderUtil;
import app.media2.ChatMemberUtils;
import app.media2.ChatPermissions;
import media2.FilePreviewHelper;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import ui.mention.MentionListAdapter;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;
import parcel.ParcelUtils;
import permission.PermissionHelper;
import app.interactor.AppContext;
import app.res.R;
import app.interactor.SessionManager;
import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import app.signature2.SignStatusFragment;
import workflow.FieldValueResolver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.Layer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.BottomSheet;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

/**
 * Page viewer screen that ties together the toolbar, the sign flow, camera clip recording and the
 * comment input. It also acts as the listener for bottom sheets, thumbnail selection, the camera,
 * the floating window, gestures and layers.
 */
public class PageViewFragment extends BasePageViewFragment implements MeetToolbarView, ToolbarVisibilityListener,
    BinderPageListView, BottomSheet.Listener, SignatureThumbAdapter.OnItemSelectedListener, CameraController.Listener,
    FloatingWindowService.Listener, GestureListener, Layer.Listener {

    private boolean hasPendingAction = false;
    private long filePageFeedSequence = -1L;
    /**
     * -1 means the step index has not been resolved. updateTitle fills it at most once from
     * BinderUtil.getStepIndex while a current file exists.
     */
    private int lastRequestCode = -1;

    BinderPageView presenter;
    protected PageDetailActionPanel actionPanel;
    protected ActionBar actionBar;
    protected MenuItem signMenuItem;
    protected MenuItem pagesMenuItem;
    private MaterialButton actionButton;
    private LinearProgressIndicator progressIndicator;
    private TextView titleText;
    private TextView subtitleText;
    private View bottomBar;
    private ConstraintLayout bottomBar2;
    private SignFieldView bookmarkHelper;
    private ChatHelper annotationConfig;
    private MentionListAdapter mentionAdapter;
    /**
     * A Handler built without a Looper argument is bound to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler mainHandler = new Handler();
    private ErrorListener pageController;

    protected SignatureThumbAdapter pageAdapter;

    private boolean clipEnabled = false;
    private boolean isMovingFile = false;

    private RecordService recordService;
    private CameraController annotationController;
    private CameraView cameraView = null;

    /**
     * Unknown item ids fall through to default and do nothing. Cases 1 and 15 resolve a FileItem
     * from a page's file resource or the file itself; any other entity type passes null on.
     */
    private void onMoreActionItemClick(int itemId) {
        FileItem file = null;
        switch (itemId) {
            case -10:
                openCurrentFileInfo();
                break;
            case 13:
                onTakePhoto();
                break;
            case 0:
                loadPageEntity(getCurrentEntity());
                break;
            case 1: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    file = ((BinderPage) entity).getFileResource();
                } else if (entity instanceof FileItem) {
                    file = (FileItem) entity;
                }
                openCopyFolderPicker(file);
                break;
            }
            case 2: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    selectNote((BinderPage) entity);
                }
                break;
            }
            case 3:
                startFileShare(getCurrentEntity());
                break;
            case 4:
                showRenameDialog(getCurrentEntity());
                break;
            case 5:
                showDeleteConfirm(getCurrentEntity());
                break;
            case 8:
                openNoteAutoSaveSettings();
                break;
            case 9:
                showAddToDo(getCurrentEntity());
                break;
            case 10:
                // Requires the current entity to be a BinderPage; any other type fails the cast.
                PagePreviewHelper.copyGeoAddress((BinderPage) getCurrentEntity());
                break;
            case 11:
                requestPermissionForMode(false);
                break;
            case 15: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    file = ((BinderPage) entity).getFileResource();
                } else if (entity instanceof FileItem) {
                    file = (FileItem) entity;
                }
                showMoveFileDialog(file);
                break;
            }
            case 16:
                performEditableBy();
                break;
            case 17:
                AppContext.openFeedSequence(binder.getBinderId(), filePageFeedSequence, null);
                break;
            case 18: {
                Entity entity = getCurrentEntity();
                FileItem pinFile;
                // Any entity that is not a BinderPage is cast to FileItem. pin is true when the
                // file's pin is null or empty.
                if (entity instanceof BinderPage) {
                    pinFile = ((BinderPage) entity).getFileResource();
                } else {
                    pinFile = (FileItem) entity;
                }
                boolean pin = TextUtils.isEmpty(pinFile.getPin());
                String fileId = pinFile.getId();
                presenter.trackEvent("file", fileId, pin);
                break;
            }
            case 19:
            case 20: {
                Entity fileEntity = getCurrentEntity();
                FileItem newActionFile = null;
                if (fileEntity instanceof FileItem) {
                    newActionFile = (FileItem) fileEntity;
                } else if (fileEntity instanceof BinderPage) {
                    newActionFile = ((BinderPage) fileEntity).getFileResource();
                }
                // Entities of other types, or a page without a file resource, end here with a
                // warning and start nothing.
                if (newActionFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                // Item 19 opens the new-action screen with type 10, and item 20 with type 20.
                startActivity(itemId == 19
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getBinderId(), 10, newActionFile)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getBinderId(), 20, newActionFile));
                break;
            }
            case 21: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    String url = ((BinderPage) entity).getUrl();
                    if (url != null) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Starts the intent only with a host activity and an installed handler,
                        // which avoids ActivityNotFoundException.
                        if (getHostActivity() != null && webIntent.resolveActivity(getHostActivity().getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                }
                break;
            }
            case 22:
                showRearrangePagesDialog();
                break;
            default:
                break;
        }
    }

    private void stopFullScreenCamera(boolean isStop) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                // Errors while stopping are logged, so the camera view is always cleared
                // afterwards.
                actionPanel.stopCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setCameraView(null);
    }

    private void onDeleteConfirmed(Entity entity, DialogInterface dialog, int which) {
        FileItem fileItem = null;
        if (entity instanceof BinderPage) {
            fileItem = ((BinderPage) entity).getFileResource();
        } else if (entity instanceof FileItem) {
            fileItem = (FileItem) entity;
        }

        // Both the flag and the delete depend on a presenter. fileItem is null for entity types
        // other than page and file.
        if (presenter != null) {
            isMovingFile = true;
            presenter.deleteFile(fileItem);
        }
    }

    /**
     * Uses the same item ids as the more menu but acts on presenter.getCurrentFile().
     */
    private void onSignActionClick(int actionItemId) {
        switch (actionItemId) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                loadPageEntity(presenter.getCurrentFile());
                break;
            case 4:
                showRenameDialog(presenter.getCurrentFile());
                break;
            case 5:
                showDeleteConfirm(presenter.getCurrentFile());
                break;
            case 11:
                // Signature options are shown only when there is no converted file and a local
                // copy exists. Every other case requests permission.
                if (TextUtils.isEmpty(presenter.getCurrentFile().getConvertedFile())) {
                    if (MediaUtils.hasLocalFile(this.presenter.getCurrentFile())) {
                        showSignatureOptions();
                    } else {
                        requestPermissionForMode(false);
                    }
                } else {
                    requestPermissionForMode(false);
                }
                break;
            case 12:
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom(presenter.getCurrentFile());
                vo.setSignFile(true);
                // The copy keeps the fragment's own arguments unchanged while the two VOs are
                // added for the new screen.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo));

                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder.getUserBinder());
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
                UiUtils.startStackWithFragmentClass(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
                break;
            case 17:
                AppContext.openFeedSequence(binder.getBinderId(), filePageFeedSequence, null);
                break;
            case 18:
                SignDocument doc = presenter.getCurrentFile();
                boolean pin = TextUtils.isEmpty(doc.getPin());
                String documentId = doc.getId();
                presenter.trackEvent("signature", documentId, pin);
                break;
            default:
                break;
        }
    }

    /**
     * A new controller is built only when clipEnabled is set; otherwise the existing
     * annotationController must already be non-null. Camera2 is used when the CAMERA2_SUPPORT flag
     * is on, and it needs the default display's densityDpi and the record service.
     */
    private void setupCameraController(int actionItemId) {
        if (clipEnabled) {
            if (BooleanResourceCache.getInstance().isEnabled(R.bool.CAMERA2_SUPPORT)) {
                DisplayMetrics dm = new DisplayMetrics();
                getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                Camera2Controller controller = new Camera2Controller(getContext(), dm.densityDpi);
                annotationController = controller;
                controller.setRecordService(recordService);
            } else {
                annotationController = new BasicCameraController(getContext());
            }
        }
        annotationController.setListener(this);
        if (presenter != null) {
            // Preview mode is switched on before the controller gets its target view, output path
            // and camera view.
            presenter.setPreviewMode(true);
        }
        annotationController.setTargetView(pager);

        String videoFile = createVideoFile();
        annotationController.setOutputPath(videoFile);
        annotationController.attachCameraView(cameraView);
    }

    private void updateAccordingToSignStatus2() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        // Posting defers updatePageState to the handler's thread, after the current message.
        mainHandler.post(() -> updatePageState());
    }

    /**
     * In session mode 3 the presenter's sign document replaces the pager entity. If that document
     * has a converted file, a FileItem holding only the converted id and binder id is previewed
     * instead.
     */
    private void openPreview(boolean isSign, int actionItemId) {
        Entity entity = getCurrentEntity();
        if (SessionManager.getInstance().getMode() == 3) {
            SignDocument signDocument = this.presenter.getCurrentFile();
            entity = signDocument;
            String converted = signDocument.getConvertedFile();
            if (!TextUtils.isEmpty(converted)) {//If the document has been converted, get the converted file
                FileItem convertLocalFileItem = new FileItem();
                convertLocalFileItem.setId(converted);
                convertLocalFileItem.setBinderId(entity.getBinderId());
                entity = convertLocalFileItem;
            }
        }
        if (entity != null && entity instanceof BinderPage) {
            FilePreviewHelper.openPagePreview(getHostActivity(), (FilePresenter) presenter, (BinderPage) entity, new OpenPreviewCallback(this, entity));
        }
        if (entity != null && entity instanceof FileItem) {
            // The signature preview casts to SignDocument, so isSign requires the entity to be
            // one.
            if (isSign) {
                FilePreviewHelper.openSignaturePreview(getHostActivity(), (FilePresenter) presenter, (SignDocument) entity, new OpenSignatureCallback(this, entity));
            } else {
                FilePreviewHelper.openFilePreview(getHostActivity(), (FilePresenter) presenter, (FileItem) entity, new OpenFileCallback(this, entity));
            }
        }
    }

    /**
     * File info and sign details are always listed. The action and sign items also need a source
     * and the matching chat permission.
     */
    private void showMoreMenu(View view, boolean isSign) {
        SignDocument currentSign = this.presenter.getCurrentFile();
        ChatPermissions chatPerm = new ChatPermissions(this.binder, presenter.getChatOptions());
        PopupMenu popupMenu = new PopupMenu(getHostActivity(), view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, -10, 0, R.string.FILE_INFO);
        menu.add(0, 12, 0, R.string.SIGN_DETAILS);
        if (MediaUtils.hasAttachmentSource(currentSign) && chatPerm.canJoinChat()) {
            menu.add(0, 0, 0, R.string.ACTION_ITEM);
        }
        if (MediaUtils.hasThumbnailSource(currentSign) && chatPerm.canReplyInThread()) {
            menu.add(0, 11, 0, R.string.SIGN_ITEM);
        }

        popupMenu.setOnMenuItemClickListener(item -> onSecondaryMenuItem(item));
        popupMenu.g();
    }


    private void setContentTopMargin() {
        // Requires the pager's parent to be a LinearLayout. The dimension is truncated to whole
        // pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        float topMargin = getResources().getDimension(R.dimen.TOP_MARGIN);
        params.topMargin = (int) topMargin;
    }

    /**
     * Switches the soft input mode between adjustResize and adjustPan.
     *
     * @param show True for adjustResize, false for adjustPan
     */
    private void adjustSoftInput(View anchor, boolean show) {
        // No host activity means the input mode is left unchanged.
        if (getHostActivity() != null) {
            if (show) {
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * Returns without effect when no dialog can be shown. If the primary fragment is ready it is
     * prepared first: success continues to checkBeforeAddPage, while failure hides progress and
     * restores the actions.
     */
    private void syncThenShowActions(View anchor) {
        if (!DialogUtils.canShowDialog(getContext())) {
            return;
        }
        if (getPrimaryFragment2().isReady()) {
            showProgress();
            getPrimaryFragment2().prepare(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    checkBeforeAddPage(anchor);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    hideProgress();
                    restoreActions();
                }
            });
        } else {
            checkBeforeAddPage(anchor);
        }
    }

    /**
     * In session mode 2 the passed title is always used. Otherwise a step index of -1 shows the
     * passed title, and any other value shows the current file's title.
     */
    private void updateTitle(String file_title) {
        if (actionBar == null) {
            return;
        }
        if (SessionManager.getInstance().getMode() == 2) {
            actionBar.C(file_title);
            return;
        }
        if (presenter.getCurrentFile() != null && lastRequestCode == -1) {
            lastRequestCode = BinderUtil.getStepIndex(binder, presenter.getCurrentFile());
        }
        if (lastRequestCode == -1) {
            actionBar.C(file_title);
        } else {
            if (presenter.getCurrentFile() != null) {
                actionBar.C(presenter.getCurrentFile().getTitle());
            }
        }
    }

    private void refreshFirstPage(boolean autoSelect) {
        // Only the first item is considered, and only when autoSelect is set; a null item selects
        // nothing.
        if (pageAdapter != null) {
            Submission submission = pageAdapter.getItem(0);
            if (submission != null && autoSelect) {
                onItemSelected(submission, 0, false);
            }
        }
    }

    /**
     * Saves the comment input content as a text annotation.
     *
     * @param v       the comment input view.
     * @param actionId
     * @param event
     * @return always false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //Save comment content on pressing 'SEND'
        if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
            // The view's tag must be a Bundle with float "x" and "y". Missing keys read as 0, and
            // the values are truncated to int.
            Bundle bundle = (Bundle) v.getTag();

            // A new BinderPage carrying only the binder id and the current entity id identifies
            // the target page.
            BinderPage page = new BinderPage();
            page.setBinderId(binder.getBinderId());
            page.setId(getCurrentEntity().getId());

            String annText = ((EditText) v).getText().toString();
            // Empty text adds nothing and leaves the input open. Returning false leaves the editor
            // action unconsumed.
            if (!TextUtils.isEmpty(annText)) {
                int x = (int) bundle.getFloat("x");
                int y = (int) bundle.getFloat("y");
                presenter.addTextAnnotation(page, x, y, annText, null, 0L,
                        ChatMemberUtils.findMentionedIds(annText, mentionAdapter.getMatchedItems(), binder.getUserBinder()));

                hideCommentInput();
            }

        }
        return false;
    }

    /**
     * Does nothing while signMenuItem is null. Enabling clears the spinner action view; disabling
     * shows the spinner and a faded icon.
     */
    private void setSignMenuEnabled(boolean enabled) {
        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.y(true);
                // resolve theme color
                Drawable icon = AppResources.getDrawable(R.drawable.ICON_SIGN);
                int color = S4.a_2.b(requireContext(), R.attr.ACTIVE_TINT, 0);
                // Multiplying by black zeroes the source RGB, and the tint colour is then added.
                // Every pixel takes the tint colour while its alpha is kept.
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                actionBar.x(icon);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.y(false);
                // resolve theme color
                Drawable icon = AppResources.getDrawable(R.drawable.ICON_SIGN);
                // Alpha 26 out of 255 leaves the disabled icon at roughly 10% opacity.
                icon.setAlpha(26);
                int color = S4.a_2.b(requireContext(), R.attr.DISABLED_TINT, 0);
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                actionBar.x(icon);
                signMenuItem.setActionView(R.layout.SPINNER_VIEW);
            }
        }
    }

    private void attachAdapter() {
        pager.setAdapter(pagerAdapter);
    }


    /**
     * Archived binders only refresh menu state. Team binders set the active user first; a signable
     * page refreshes the menu, and statuses 0, 20, 30 and 40 hide the action.
     */
    private void updateActionPanel(SignDocument currentSign) {
        if (binder.isArchived()) {
            updateMenuState(true);
            return;
        }
        if (binder.isTeamBinder()) {
            SessionManager.getInstance().setActiveUser(AppResources.getCurrentUserId());
            if (isCurrentPageSignable()) {
                updateMenuState(true);
            } else if (currentSign.getSignStatus() == 30 || currentSign.getSignStatus() == 40
                    || currentSign.getSignStatus() == 0
                    || currentSign.getSignStatus() == 20) {
                actionPanel.setActionVisible(false);
                updateMenuVisibility();
            }
        } else
            //binder not archived
            if (currentSign.getNextPendingSignee() != null
                    && !currentSign.getNextPendingSignee().isSubmitted()
                    && FieldValueResolver.isCurrentSignee(currentSign.getNextPendingSignee())
                    && currentSign.getSignStatus() == 20) {
                actionPanel.setActionVisible(canCurrentUserSign());
                updateMenuVisibility();
            } else {
                Log.i("PageView", "status===" + currentSign.getSignStatus());
                // Statuses 0, 30 and 40 hide the action. Status 20 hides it when the next signee
                // is not me or has already submitted. Any other status leaves the panel unchanged.
                if (currentSign.getSignStatus() != 30 && currentSign.getSignStatus() != 40
                        && currentSign.getSignStatus() != 0) {
                    if (currentSign.getSignStatus() == 20
                            && currentSign.getNextPendingSignee() != null
                            && (!currentSign.getNextPendingSignee().getActor().isMe() || currentSign.getNextPendingSignee().isSubmitted())) {
                        actionPanel.setActionVisible(false);
                        updateMenuVisibility();
                    }
                } else {
                    actionPanel.setActionVisible(false);
                    updateMenuVisibility();
                }
            }
    }

    /**
     * Show add to do dialog for a given file.
     *
     * @param entity The file
     */
    private void showAddToDo(Entity entity) {
        BottomSheet.Builder builder = new BottomSheet.Builder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.ADD_TO_DO_TITLE));
        builder.setListener(this);
        builder.addItem(AppResources.getString(R.string.ADD_TO_DO_ACTION), this);
        builder.addCancelItem(AppResources.getString(R.string.CANCEL), this);
        // Not cancelable, so the cancel item is the way to dismiss the sheet.
        builder.setCancelable(false);

        Bundle extras = new Bundle();
        // Entities that are neither page nor file leave the extras empty.
        if (entity instanceof BinderPage) {
            EntityVO pageVO = new BinderPageVO();
            pageVO.setItemId(entity.getId());
            pageVO.setObjectId(entity.getBinderId());
            extras.putParcelable("entity", ParcelUtils.wrap(pageVO));
        } else if (entity instanceof FileItem) {
            EntityVO fileVO = new BinderFileVO();
            fileVO.setItemId(entity.getId());
            fileVO.setObjectId(entity.getBinderId());
            extras.putParcelable("entity", ParcelUtils.wrap(fileVO));
        }
        builder.setExtras(extras);
        super.showBottomSheet(builder.build(), "add_to_do_dlg");
    }

    /**
     * Receives the chosen value when the picker returns RESULT_OK; while null, results are
     * dropped.
     */
    private StringCallback choiceCallback;

    private void onSelectChoiceResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            StringCallback callback = this.choiceCallback;
            if (callback != null) {
                Intent intent = result.getData();
                // Assumes RESULT_OK always carries a data intent.
                callback.accept(intent.getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    /**
     * A self sign applies the signature to the selected entity: a page's file, or the file itself.
     * Otherwise the note is saved at once when handled, or only after the user confirms OK.
     */
    private void onSignConfirmAction(View view, boolean handled, boolean self, String content) {
        ((ClientDelegate) AppContext.getMepClientDelegate()).getSearchListener();
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", handled, self);
        if (self) {
            if (presenter != null) {
                Entity selectedEntity = getPrimaryFragment2().getSelectedEntity();
                if (selectedEntity instanceof BinderPage) {
                    presenter.applySignature(((BinderPage) selectedEntity).getFile(), content);
                } else if (selectedEntity instanceof FileItem) {
                    presenter.applySignature((FileItem) selectedEntity, content);
                }
            }
        } else {
            Runnable callback = () -> saveNoteContent(content);
            if (handled) {
                callback.run();
            } else {
                new T4.b_2(requireActivity())
                        .g(R.string.CONFIRM_MESSAGE)
                        .b(false)
                        .setNegativeButton(R.string.CANCEL, null)
                        .setPositiveButton(R.string.OK, (dialog, which) -> runOnDialogOk(callback, dialog, which)).s();
            }
        }
    }

    /**
     * For a page that belongs to a file, the index and count are worked out within that file, not
     * the pager. For example, pager position 7 of 12, where the page is the third of a 5-page
     * file, shows "3" of 5. If indexOf does not find the page it returns -1, which is shown as 0.
     */
    private void updatePageIndicator() {
        int pageIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();

        Entity entity = pagerAdapter.getEntityAt(pageIndex);
        if (entity instanceof BinderPage) {//adjust page index and page count for file pages
            FileItem resource = ((BinderPage) entity).getFileResource();
            if (resource != null && resource.getPageCount() > 0) {
                pageIndex = resource.getPages().indexOf(entity);
                pageCount = resource.getPageCount();
            }
            actionPanel.setPageNavigationVisible(true);
        } else {
            actionPanel.setPageNavigationVisible(false);
        }

        int bottomPadding;
        // Bottom padding comes from a fixed dimension in session modes 2 and 1. Otherwise it is
        // the measured height of the bottom bar, or 0 when that bar is absent or not shown.
        if (SessionManager.getInstance().getMode() == 2) {
            bottomPadding = AppResources.getDimensionPixelSize(R.dimen.BOTTOM_BAR_HEIGHT);
        } else if (SessionManager.getInstance().getMode() == 1) {
            bottomPadding = AppResources.getDimensionPixelSize(R.dimen.HEADER_HEIGHT);
        } else {
            bottomPadding = bottomBar != null && bottomBar.isShown() ? bottomBar.getMeasuredHeight() : 0;
        }
        // Page navigation in the indicator is enabled for any count other than exactly one page.
        actionPanel.showPageIndicator(getString(R.string.PAGE_INDICATOR, (pageIndex + 1), pageCount), pageCount != 1, bottomPadding);
        if (presenter.getCurrentFile() != null) {
            actionPanel.setPageProgress(pageIndex, pageCount);
        }

    }

    /**
     * All checks must pass, in order: chat ready if present, not a channel room, presenter ready,
     * notifications enabled.
     */
    private boolean canSign() {
        if (annotationConfig != null && !annotationConfig.isChatReady()) {
            return false;
        }

        if (BinderTypeUtils.isChannelRoom(binder)) {
            return false;
        }

        if (!isPresenterReady()) {
            return false;
        }

        return MepCoreManager.getInstance().getNotificationManager().isEnabled();
    }

    private void onStampResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            ErrorListener listener = this.pageController;
            if (listener != null) {
                Intent intent = result.getData();
                listener.onError(intent.getStringExtra("extra_arg_stamp_path"));
            }
        }
    }

    /**
     * Returns early without a presenter or current file. The panel changes only when the current
     * user has a signee entry.
     */
    private void updateProgressUi() {
        if (presenter == null || presenter.getCurrentFile() == null) {
            return;
        }
        Submission signee = presenter.getCurrentFile().getMySignee();
        if (signee != null) {
            if (pagesMenuItem != null) {
                pagesMenuItem.setVisible(false);
            }
            if (bottomBar2 != null && bottomBar2.getVisibility() == View.GONE) {
                bottomBar2.setVisibility(View.VISIBLE);
            }
            int completeCount = signee.countVisibleElements();
            // A negative visible count is clamped to 0.
            if (completeCount < 0) {
                completeCount = 0;
            }

            int totalCount = signee.getElementsCount();
            // Example: 5 elements with 2 visible gives remaining 3. The bar max is then 300, and
            // with nothing completed the progress is set to 3.
            int remaining = totalCount - completeCount;

            if (titleText != null) {
                titleText.setText(getResources().getQuantityString(R.plurals.REMAINING_COUNT, remaining, remaining));
            }
            int completed = presenter.getCompletedCount();

            if (subtitleText != null) {
                subtitleText.setText(AppResources.getFormattedString(R.string.PROGRESS_TEXT, completed, remaining));
            }
            ProgressBar bar = progressIndicator;
            if (bar != null) {
                bar.setMax(remaining * 100);
                if (completed == 0) {
                    // When nothing is completed and nothing remains, the bar is forced to a full
                    // 100 out of 100.
                    if (remaining == 0) {
                        progressIndicator.setMax(100);
                        progressIndicator.setProgress(100);
                    } else {
                        progressIndicator.setProgress(remaining);
                    }
                } else {
                    animateProgress(progressIndicator, completed);
                }
            }

            TextView button = actionButton;
            if (button != null) {
                // The button reads OK only when the completed count equals the remaining count.
                if (completed == remaining) {
                    button.setText(AppResources.getString(R.string.OK));
                } else {
                    button.setText(AppResources.getString(R.string.PENDING));
                }
            }
        }
    }

    private boolean isClipAllowed() {
        if (!isPresenterReady()) {
            return false;
        }
        // With a presenter present, the result depends only on read-only state. The permission
        // check applies only without a presenter.
        if (presenter != null) {
            return !presenter.isReadOnly();
        }
        return !PermissionHelper.isPermissionGranted();
    }

    private void onClipClick(int actionItemId) {
        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
        actionPanel.setClipEnabled(false);
    }

    private void openCurrentFileInfo() {
        Entity entity;
        if (SessionManager.getInstance().getMode() == 3) {
            entity = this.presenter.getCurrentFile();
        } else {
            entity = getCurrentEntity();
        }

        // Only a null entity logs a warning. An entity with no resolvable file opens nothing
        // silently.
        if (entity != null) {
            Bundle args = new Bundle();
            FileItem file;
            if (entity instanceof FileItem) {
                file = (FileItem) entity;
            } else if (entity instanceof BinderPage) {
                file = ((BinderPage) entity).getFileResource();
            } else {
                file = null;
            }
            if (file != null) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setSignFile(entity instanceof SignDocument);
                fileVO.copyFrom(file);
                args.putParcelable("vo", ParcelUtils.wrap(fileVO));
                UiUtils.startStackWithFragmentClass(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }
}
