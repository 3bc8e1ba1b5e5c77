package com.belrazo.binder.ui.pageview;

import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.FileViewFragment;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;
import app.res.R;

import selectfolder.SelectFolderFragment;

import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.T_2;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.LayerView;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.ListDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import app.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImageFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import helpers.MediaNotifier;
import app.media2.PagePreviewHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.SignatureElement2;
import app.model2.Submission;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import app.binder2.MepCoreManager;

import annotate.AnnotationController;

import app.binder.SelectBinderFragment;
import app.core.ValueCache;
import app.chat3.ChatController;
import app.chat3.ChatImpl;
import app.dialog.AlertDialogBuilder;
import eventbus.EventBus;
import app.model.Payload;
import app.util.FileUtils;
import mandatory.MandatoryReadVO;
import mode.PageModeManager;
import parcel.ParcelUtils;
import permissions.BinderSource;
import app.interactor.AppContext;
import resource.Resource;
import share.ShareHelper;
import app.annotation.AnnotationStore;

public class PageViewFragment extends BasePageViewFragment implements MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, ListDialog.Listener, SignatureThumbAdapter.OnItemSelectedListener, AnnotationController.Listener, FloatingWindowService.Listener, positioncomment.Listener, LayerView.Listener {

    private String currentFileName;
    private androidx.appcompat.app.c_2 alertDialog;
    private SignFieldView bookmarkHelper;
    private BinderViewModel chatHelper;
    protected PageDetailActionPanel actionPanel;
    BinderPageView presenter;
    private MandatoryReadVO currentObject;
    private AnnotationController annotationController;
    private PingUserAlertsManager pageDetailHost;
    protected androidx.appcompat.app.a_2 actionBar;
    private TextView statusText;
    private Button actionButton2;
    private View bottomBar;

    private TextView subtitleText;

    /**
     * The argument is the pending count. The button is disabled only when the object asks for it
     * and the count is non-zero; with a count of 0 the description shows instead. Returns early
     * until all three views exist.
     */
    private void refreshMandatoryRead(int i) {
        if (bottomBar == null || actionButton2 == null || statusText == null) return;
        bottomBar.setVisibility(exitConfirmNeeded ? View.VISIBLE : View.GONE);
        if (exitConfirmNeeded) {
            // Read lazily from the fragment arguments on first use and kept afterwards.
            if (currentObject == null)
                currentObject = (MandatoryReadVO) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            actionButton2.setText(currentObject.title);
            if (currentObject.showDescription)
                statusText.setVisibility(View.VISIBLE);
            else
                statusText.setVisibility(View.GONE);
            if (currentObject.disableWhenPending && i != 0) {
                actionButton2.setEnabled(false);
                String content = getString(R.string.mandatory_read_pending) + "\n";
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                content += getResources().getQuantityString(R.plurals.pending_count, i, i);
                statusText.setText(content);
            } else {
                actionButton2.setEnabled(true);
                statusText.setText(currentObject.description);
            }
        }
    }

    private boolean isBinderIdPresent() {
        return !BinderUtil.isChannelRoom(binder);
    }

    /**
     * Does nothing when the initial page has no file. In mode 3 the add control is enabled only
     * when the document has sign status 20 and the next pending signee is the current user. Mode 4
     * starts signing on the presenter's current page instead.
     */
    private void updateCurrentPageView() {
        final SignDocument doc = ((BinderPage) initialEntity).getFile();
        if (doc == null) {
            return;
        }
        presenter.setCurrentFile(doc);
        pager.setEntity(initialEntity);

        updatePageIndicator();
        actionPanel.clearPanel();

        if (PageModeManager.getInstance().getMode() == 3) {
            // Pending signer
            if (doc.getSignStatus() == 20
                    && doc.getNextPendingSignee() != null && doc.getNextPendingSignee().getUser().isMyself()) {
                actionPanel.setAddEnabled(isPageAddable());
                updateMenuVisibility();
            }

            updateActionPanel(doc);
            updateTitle(doc.getOriginalFileName());
        } else if (PageModeManager.getInstance().getMode() == 4) {
            startSignNow(presenter.getCurrentPage());
        }
    }

    /**
     * The key is removed from the arguments after the first read, so the comment auto-open runs at
     * most once even though this is called on every page selection.
     */
    private void handleAutoEnableComment() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            final boolean autoEnableComment = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            Entity openedPage = getMainEntity();
            Entity currentPage = getCurrentEntity();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (autoEnableComment) {
                // Opens only when the page that was opened is still the current one, or when none
                // was recorded, in which case the presenter's current page is used.
                if (openedPage != null && openedPage.equals(currentPage)) {
                    presenter.openPage(openedPage, args, true);
                } else if (openedPage == null) {
                    presenter.openPage(presenter.getCurrentPage(), args, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * Needs a non-channel binder, a ready presenter and an enabled notification manager, all
     * three.
     */
    private boolean canEditPage() {
        if (BinderUtil.isChannelRoom(binder)) {
            return false;
        }
        if (!isPresenterReady()) {
            return false;
        }
        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return false;
        }
        return true;
    }

    private void showMessage(String title, String text, int duration) {

            MediaNotifier.show(getContext(), title, text);
    }

    private void openNoteAutoSaveSettings() {
        Entity current = getCurrentEntity();
        if (current instanceof BinderPage) {
            Intent intent = NoteAutoSaveSettingsActivity.newPageIntent(getContext(), (BinderPage) current);
            startActivity(intent);
        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * The order matters: an inactive or closed binder and form mode always refuse, and a binder of
     * type one hundred is accepted before the notification manager's active state is checked.
     */
    private boolean isPageAddable() {
        if (binder.isInactive()) return false;
        if (isOfficeClosed(binder)) {
            return false;
        }
        if (isInFormMode()) return false;
        if (binder.isTypeOneHundred()) return true;
        if (!MepCoreManager.getInstance().getNotificationManager().isActive()) return false;
        return true;
    }

    private void performPageAction(Submission submission, int index) {
        bindToolButtons(submission, index);
    }

    /**
     * Mode 0 uses the page's file resource; other modes use its sign file and mark the VO as such.
     * The stack opens only for files with more than one page; single-page files do nothing.
     */
    private void openBinderFileStack() {
        Entity currentEntity = getCurrentEntity();
        BinderFileVO binderFileVO = new BinderFileVO();
        FileItem fileItem = null;
        Bundle args = null;
        if (currentEntity instanceof BinderPage) {
            args = new Bundle();
            if (PageModeManager.getInstance().getMode() == 0) {
                fileItem = ((BinderPage) currentEntity).getFileResource();
                binderFileVO.setSignFile(false);
            } else {
                fileItem = ((BinderPage) currentEntity).getFile();
                binderFileVO.setSignFile(true);
            }
            binderFileVO.setItemId(fileItem.getId());
            binderFileVO.setObjectId(fileItem.getObjectId());
            args.putParcelable("vo", ParcelUtils.wrap(binderFileVO));
        } else if (currentEntity instanceof FileItem) {
            args = new Bundle();
            fileItem = (FileItem) currentEntity;
            binderFileVO.setItemId(currentEntity.getId());
            binderFileVO.setObjectId(currentEntity.getObjectId());
            args.putParcelable("vo", ParcelUtils.wrap(binderFileVO));
        }
        if (args == null)
            return;
        if (fileItem != null && fileItem.getPageCount() > 1) {
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(binder);
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
            UiUtils.startStackWithFragmentClass(getContext(), MXStackActivity.class, FileViewFragment.class, args);
        }
    }

    private boolean isPresenterReady() {
        return presenter != null && presenter.isReady();
    }

    private boolean onPrimaryMenuItem(MenuItem item) {
        onMoreActionItemClick(item.getItemId());
        return false;
    }

    private void onActionModeStart(T_2 actionMode) {
        setPanelEnabled(true);
    }

    private void performEditableBy() {
        Log.d("PageView", "performEditableBy: ");
        Entity current = getCurrentEntity();
        if (current instanceof BinderPage) {
            Intent intent = EditableByActivity.createIntentForPage(getContext(), (BinderPage) current);
            startActivity(intent);
        } else {
            Log.w("PageView", "performEditableBy: invalid page type!");
        }
    }

    /**
     * Nothing happens without a presenter. Each refusal hides progress before showing its dialog.
     */
    private void checkBeforeAddPage(View view) {
        if (presenter != null) {
            if (presenter.hasAddPermission()) {
                if (presenter.canAddNamed(null)) {
                    onSignConfirmAction(view, false, true, null);
                } else {
                    hideProgress();
                    new AlertDialogBuilder(requireActivity())
                            .setTitle(R.string.cannot_add_page_title)
                            .setMessage(R.string.cannot_add_page_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                hideProgress();
                new AlertDialogBuilder(requireActivity())
                        .setTitle(R.string.no_permission_title)
                        .setMessage(R.string.no_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    private boolean onSecondaryMenuItem(MenuItem item) {
        onSignActionClick(item.getItemId());
        return false;
    }

    private void showRearrangePagesDialog() {
        ListDialog.Builder builder = new ListDialog.Builder(getHostActivity());
        builder.setPositiveButton(R.string.rearrange, this);
        builder.setNegativeButton(R.string.cancel);
        builder.setTitle(R.string.rearrange_pages_title);
        builder.setMessage(R.string.rearrange_pages_message);
        super.showDialogFragment(builder.build(), "rearrange_pages_dlg");
    }

    /**
     * Posts only for our own updates, and only when a ChatController is cached under this board's
     * id.
     */
    private void postChatEvent(UserBinder userBinder, boolean forUs) {
        ChatController chatController = (ChatController) ValueCache.getInstance().get(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null && chatController.getChatUpdates() != null && forUs)
            chatController.getChatUpdates().post(new ChatImpl(userBinder));
    }

    /**
     * Called when the selected page has changed.
     */
    private void onPageSelected2() {
        if (getHostActivity() == null) {
            Log.w("PageView", "onPageSelected: activity destroyed!");
            return;
        }

        PageFragment fragment = getPrimaryFragment2();
        if (fragment == null) {
            Log.w("PageView", "onPageSelected: cannot get primary fragment!");
        } else {
            if (fragment.getContentFragment() instanceof ImageFragment) {
                if (!actionPanel.isPanelShown()) {
                    showPositionTips();
                }

                updatePagerState();
            }
        }

        handleAutoEnableComment();
    }

    private void setCurrentPageFile(SignDocument doc) {
        currentFileName = DisplayNames.preferredName(doc.getCreator());
        if (presenter != null) {
            presenter.setCurrentFile(doc);
        }
    }

    /**
     * If the presenter allows copying here, the binder chooser opens. Otherwise the folder chooser
     * opens inside the current binder, which needs the UserBinderVO and the jump flag.
     */
    private void openCopyFolderPicker(FileItem entity) {
        if (entity == null) return;
        String action_type = "action_copy";
        int action_id = 124;
        Bundle args = new Bundle();
        args.putString("sourceBoardId",binder.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", action_type);
        args.putInt("action_id", action_id);
        args.putInt("action_module", 0);
        EntityVO vo = new BinderFileVO();
        vo.setItemId(entity.getId());
        vo.setObjectId(entity.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(vo));
        if (presenter != null && presenter.canCopyHere()) {
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder.getUserBoard());
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    /**
     * Expands a FileItem on either side of position into its own pages, so the neighbours become
     * page entries in the pager. Before-side example: items [F, X, G] with position 1 and F
     * holding pages [a, b, c]; addAll gives [F, a, b, c, X, G], removing F gives [a, b, c, X, G],
     * so X moves to 1 + 3 - 1 = 3, which is expandPosition.
     */
    private void expandFolderPages(int position) {
        boolean changed = false;
        int expandPosition = position;
        List<BinderPage> pages = null;
        int p = position - 1;
        if (p >= 0 && p < pagerAdapter.getCount()) {
            Entity entity = pagerAdapter.getItemAt(p);
            if (entity instanceof FileItem) {
                pages = ((FileItem) entity).getPages();
                if (pages != null && !pages.isEmpty()) {
                    pagerAdapter.getItems().addAll(position, pages);

                    // Clear the original entity under the folder
                    pagerAdapter.getItems().remove(p);
                    changed = true;
                    expandPosition = position + pages.size() - 1;
                }
            }
        }

        p = position + 1;
        if (p >= 0 && p < pagerAdapter.getCount()) {
            Entity entity = pagerAdapter.getItemAt(p);
            if (entity instanceof FileItem) {
                pages = ((FileItem) entity).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Insertion at position + 2 puts the pages right after the FileItem at
                    // position + 1; removing that item then leaves them right after X. Example:
                    // [X, G] with position 0 and G holding [d, e] becomes [X, G, d, e], then [X,
                    // d, e].
                    pagerAdapter.getItems().addAll(position + 2, pages);

                    // Clear original items
                    pagerAdapter.getItems().remove(p);
                    changed = true;
                }
            }
        }

        // The adapter is notified and the pager moved only when something was inserted, so the
        // item the user was on stays on screen.
        if (changed) {
            pagerAdapter.notifyDataSetChanged();
            // Set current item
            pager.setCurrentItemImmediately(expandPosition);
        }
    }

    /**
     * With no title, the default text is the one-based position: an index of 2 becomes 3, and -1
     * leaves no default text. A FileItem target carries the sign flag so a SignDocument is renamed
     * as one.
     */
    private void showRenameDialog(Entity entity) {
        ListDialog.Builder builder = new ListDialog.Builder(getHostActivity());
        builder.setPositiveButton(AppContext.getResourceString(R.string.rename), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel));
        Bundle extras = new Bundle();
        FileItem fileItem = null;
        if (entity instanceof BinderPage) {
            fileItem = ((BinderPage) entity).getFileResource();
        } else if (entity instanceof FileItem) {
            fileItem = (FileItem) entity;
        }
        if (fileItem != null) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(fileItem.getId());
            binderFileVO.setObjectId(fileItem.getObjectId());
            binderFileVO.setSignFile(fileItem instanceof SignDocument);
            extras.putParcelable("entity", ParcelUtils.wrap(binderFileVO));
        } else {
            EntityVO entityVO = new BinderPageVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(entityVO));
        }

        String title = PagePreviewHelper.getTitle(entity);
        if (!TextUtils.isEmpty(title)) {
            extras.putString("defaultText", FileUtils.stripExtension(title));
        } else {
            int pos = super.removeEntity(entity);
            if (pos != -1) {
                extras.putString("defaultText",
                        AppContext.getFormattedString(R.string.page_number_format, pos + 1));
            }
        }
        builder.setExtras(extras);
        builder.setListener(this);
        builder.setTitle(MXKtxKt.capitalizeSentence(getString(R.string.rename_title)));
        super.showDialogFragment(builder.build(), "rename_dlg");
    }

    /**
     * The name carries the current time in milliseconds, so each call gets a new file under the
     * record subfolder, whose parents are created first. A failed create is only logged, and the
     * path is returned anyway.
     */
    private String createVideoFile() {
        String subPath = "record/note" + System.currentTimeMillis() + ".mp4";
        File tempFile = new File(AppContext.getInstance().getRecordingDirectory(), subPath);
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
            try {
                boolean success = tempFile.createNewFile();
                Log.d("PageView", "createVideoFile success ={}", success);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile.getAbsolutePath();
    }

    /**
     * Item 115 passes false; every other item passes true.
     */
    private boolean onTogglePageItem(MenuItem item) {
        if (item.getItemId() == 115)
            presenter.updatePageOption(getCurrentEntity(), presenter.getPageOption(getCurrentEntity()), false);
        else
            presenter.updatePageOption(getCurrentEntity(), presenter.getPageOption(getCurrentEntity()), true);
        return false;
    }

    private void showDeleteConfirm(Entity entity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(R.string.delete_title));
        if (entity instanceof SignDocument) {
            builder.setMessage(getString(R.string.delete_sign_document_message));
        } else {
            builder.setMessage(getString(R.string.delete_file_message));
        }
        builder.setPositiveButton(getString(R.string.delete), (dialog, which) -> onDeleteConfirmed(entity, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Settings are reset before the activity closes and full screen is turned off.
     */
    private void onSettingsDialogOk(DialogInterface dialog, int which) {
        this.presenter.resetSettings();
        closeActivity(null);
        setFullScreen(false);
    }

    private void selectNote(BinderPage page) {
        if (presenter != null) {
            presenter.selectNote(page);
        }
    }

    private static void checkStoragePermission() {
        DialogUtils.requestStoragePermission(AppContext.getAppContext());
    }

    /**
     * The share helper is a shared instance, so it is reset before being filled. The presenter
     * must also implement AnnotationStore, or the cast throws.
     */
    private void startFileShare(Entity entity) {
        ShareHelper.getInstance().reset();
        ShareHelper.getInstance().setAnnotationStore((AnnotationStore) presenter);
        ShareHelper.getInstance().setContext(getHostActivity());
        ShareHelper.getInstance().setEntity(entity);
        ShareHelper.getInstance().start();
    }

    /**
     * The whole method is a no-op while clip is disabled. Starting waits for the permission
     * callback. Stopping hides the panel and shows progress before tearing down the cameras and
     * capture.
     */
    private void setRecordingState(final boolean recording) {
        if (!clipEnabled) {
            Log.w("PageView", "doRecord: clip disabled for 4.x!");
            return;
        }
        if (recording) {
            final androidx.fragment.app.j_2 act = getHostActivity();
            if (act == null) {
                return;
            }
            permissionHelper.request(act, 20190, this::setupCameraController);
        } else {
            if (actionPanel != null) {
                actionPanel.hide();
            }
            showProgress();
            if (presenter != null) {
                presenter.setRecording(false);
            }
            if (clipEnabled) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            if (annotationController != null) {
                annotationController.stopCapture();
            }
        }
    }

    /**
     * Without storage permission the request is posted to the main handler and the text is not
     * saved.
     */
    private void saveNoteContent(String text) {
        if (!DialogUtils.requestStoragePermission(AppContext.getAppContext())) {
            mainHandler.post(PageViewFragment::checkStoragePermission);
            return;
        }

        if (presenter != null) {
            // Only BinderPage and FileItem selections are saved. A page is saved through its file.
            Entity entity = getPrimaryFragment2().getSelectedEntity();
            if (entity instanceof BinderPage) {
                presenter.saveContent(((BinderPage) entity).getFile(), text);
            } else if (entity instanceof FileItem) {
                presenter.saveContent((FileItem) entity, text);
            }
        }
    }

    /**
     * When the field is on another page, the pager switches first and the selection is posted, so
     * it runs after the switch against the fragment that is then primary.
     */
    private void navigateToPage(SignatureElement2 field) {
        Entity page = presenter.findPageById(field);
        if (!page.equals(getCurrentEntity())) {
            getPrimaryFragment2().clearSelection();
            pager.setEntity(page);
            mainHandler.post(() -> selectPageById(field));
        } else {
            getPrimaryFragment2().clearSelection();
            getPrimaryFragment2().selectItem(field.getId());
        }
    }

    private static void runOnDialogOk(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    /**
     * The bar is driven at 100 times the given progress, so 45 animates toward 4500 over 1000 ms.
     * Equal values are skipped so repeated updates do not restart the animation.
     */
    private void animateProgress(ProgressBar progressBar, int progress) {
        if (progressBar.getProgress() != progress * 100) {
            ValueAnimator anim = ValueAnimator.ofInt(progressBar.getProgress(), progress * 100).setDuration(1000);
            anim.addUpdateListener((a) -> updateProgressFromAnimator(progressBar, a));
            anim.start();
        }
    }

    private void requestPermissionForMode(boolean addNote) {
        final androidx.fragment.app.j_2 act = getHostActivity();
        if (act == null) {
            return;
        }
        BinderSource.Callback success = (requestCode) -> openPreview(addNote, requestCode);
        permissionHelper.request(act, 20160, success);
    }

    private void onUploadStateChanged(Resource state) {
        Resource.ResourceStatus status = state.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            DialogUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    /**
     * Mode 3 takes the presenter's page. Other modes use the current entity, falling back to
     * initialEntity. A FileItem whose original resource has status 20 but no first page yet counts
     * as converting, and null is returned for it.
     */
    private Entity getCurrentDisplayPage() {
        Entity page = null;

        if (PageModeManager.getInstance().getMode() == 3) {
            if (presenter != null) {
                page = presenter.getCurrentPage();
            }
        } else {
            Entity entity = getCurrentEntity();
            if (entity == null) {
                entity = initialEntity;
            }

            boolean isPageConverting = false;
            if (entity instanceof FileItem) {
                FileItem fileItem = (FileItem) entity;
                FileResource originalFile = fileItem.getOriginalResource();

                if (originalFile != null && originalFile.getStatus() == 20
                        && fileItem.getFirstPage() == null) {
                    isPageConverting = true;
                }
            }

            if (!isPageConverting) {
                page = entity;
            }
        }

        return page;
    }

    /**
     * The alerts are dismissed once their backup user is among the given members.
     */
    private void updateSelectedPages(List pages) {
        if (pageDetailHost != null) {
            User backup = pageDetailHost.getBackupUser();
            if (backup != null) {
                if (BinderUtil.containsMember(pages, backup)) {
                    pageDetailHost.dismiss();
                }
            }
        }
    }

    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setEnabled(enabled);
        }
    }

    private Parcelable getFolderArgument() {
        Bundle args = getArguments();
        return args != null ? args.getParcelable("folder") : null;
    }

    private void refreshAll() {
        updatePageIndicator();
        updateAccordingToSignStatus2();

        updatePagerState();
    }

    /**
     * The view is kept even when there is no annotation controller to attach it to yet.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;

        if (annotationController != null) {
            annotationController.attachCameraView(cameraView);
        }

    }

    private boolean exitConfirmNeeded = false;

    private void onViewClicked(View view) {
        openCurrentFileInfo();
    }

    private boolean clipEnabled = false;

    /**
     * Returns an empty string when the argument is absent.
     */
    private String getContentLibraryDstBinderId() {
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    private final Handler mainHandler = new Handler();
    private CameraView cameraView = null;

    /**
     * The event is posted before the activity finishes.
     */
    private void onExitConfirmed2(DialogInterface dialog, int which) {
        EventBus.getInstance().post(new Payload(222));
        getHostActivity().finish();
    }

    /**
     * A page the presenter already holds keeps its title; the page's file name is used only when
     * there is none.
     */
    private void updateTitleFromPage(Entity page) {
        if (presenter.getCurrentPage() != null) return;
        String title = null;
        if (page instanceof BinderPage) {
            FileItem fileItem = ((BinderPage) page).getFileResource();
            if (fileItem != null) {
                title = fileItem.getName();
            }
        } else if (page instanceof FileItem) {
            title = ((FileItem) page).getName();
        }
        if (actionBar != null) {
            updateTitle(title);
        }
    }

    private FolderItem getBinderFolder() {
        Bundle args = getArguments();
        if (args != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (binderFolderVO != null) {
                return binderFolderVO.toBinderFolder();
            }
        }
        return null;
    }

    private boolean hasPendingAction = false;

    private void selectPageById(SignatureElement2 element) {
        getPrimaryFragment2().resetSelection();
        getPrimaryFragment2().selectItem(element.getId());
    }

    /**
     * A content fragment that is an image gets this fragment as its position-comment drag
     * listener. Comment input is hidden whenever the presenter is not ready.
     */
    private void updatePagerState() {
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {
            ((PageFragment) pagerAdapter.getCurrentFragment()).setSignatureEditable(canEditSignature());
            if (getPrimaryFragment2().getContentFragment() instanceof ImageFragment) {
                // Detect the drag action on the screen
                ((ImageFragment) (getPrimaryFragment2().getContentFragment())).setPositionCommentDragListener(PageViewFragment.this);
            }
        }
        if (!isPresenterReady()) {
            hideCommentInput();
        }
    }

    private static void updateProgressFromAnimator(ProgressBar progressBar, ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        progressBar.setProgress(animatedValue);
    }

    /**
     * A page backed by a file resource loads that file; otherwise the page itself is loaded.
     */
    private void loadPageEntity(Entity entity) {
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (page.getFileResource() != null) {
                    presenter.loadFile(page.getFileResource());
                } else {
                    presenter.loadPage(page);
                }
            } else if (entity instanceof FileItem) {
                presenter.loadFile((FileItem) entity);
            }
        }
    }

    /**
     * Editor type 10 is editable only when the profile features allow note editing; other types
     * always are, and a null page never is.
     */
    private boolean isPageEnabled(BinderPage page) {
        if (page == null) {
            return false;
        }

        if (page.getEditorType() == 10) {
            return MyProfileInteractorImpl.getInstance().getFeatures().isNoteEditable();
        } else {
            return true;
        }
    }

    /**
     * The event is posted before the page is finished.
     */
    private void onCloseConfirmed(DialogInterface dialog, int which) {
        EventBus.getInstance().post(new Payload(222));
        finishPage();
    }

}
