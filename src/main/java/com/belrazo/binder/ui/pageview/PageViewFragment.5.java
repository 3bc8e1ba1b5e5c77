package com.belrazo.binder.ui.pageview;

import app.interactor.AppContext;
import core.BroadcastActions;

import pdf.PdfPasswordChecker;
import app.pager.BinderPageListView;
import app.pager.MeetToolbarView;
import pager.PageViewPresenter;
import app.pager.ToolbarVisibilityListener;

import app.res.R;
import app.res.ColorResources;

import signature.SignatureFieldView;
import app.signature.SignatureThumbAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.FilePreview;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import app.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WebNoteEditor;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import app.media2.PagePreviewHelper;
import app.media2.WhiteboardHelper;
import java.util.ArrayList;
import java.util.List;

import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import model.PageReference;
import app.model2.SignDocument;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.model2.UserBinder;

import app.interactor.ResultCallback;

import content.ContentObject;
import draft.DrawingDraftCache;
import app.model.Payload;
import recording.AnnotationRecorder;
import settings.AnnotationOptionsFragment;
import sign.SignSession;
import toolconfig.AnnotationConfig;
import touch.TouchEventListener;

/**
 * Fragment that shows the pages of a binder and drives the sign flow.
 */
public class PageViewFragment extends BasePageViewFragment implements MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, FilePreview.Listener, SignatureThumbAdapter.OnItemSelectedListener, AnnotationRecorder.Callback, FloatingWindowService.Callback, TouchEventListener, AnnotationLayer.Listener {

    private AnnotationConfig annotationConfig;
    private LinearLayout toolbarContainer;
    protected LinearLayout bottomPanel;
    private SignatureFieldView signatureButton;
    private SignatureFieldView initialsButton;
    private SignatureFieldView textButton;
    private SignatureFieldView dateButton;
    private SignatureFieldView checkboxButton;
    private SignatureFieldView fullNameButton;
    private SignatureFieldView stampButton;
    private AnnotationRecorder annotationController;
    private ConstraintLayout bottomBar;

    private boolean drawingEnabled;
    private boolean dragInProgress;

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so every
     * post below runs on that thread after the current callback returns.
     */
    private final Handler mainHandler = new Handler();

    private boolean clipEnabled = false;
    private PdfPasswordChecker pageListener;
    protected PageDetailActionPanel actionPanel;
    protected String[] colorStartArray;
    private String[] colorEndArray;
    private CameraView cameraView = null;
    private int cameraState = 0;
    private PingUserAlertsManager pageDetailHost;
    private ContentObject currentObject;
    protected RecyclerView recyclerView;
    protected SignatureThumbAdapter pageAdapter;
    private TextView statusText;
    private PopupWindow popupWindow;
    protected MenuItem signMenuItem;
    protected MenuItem pagesMenuItem;
    private MaterialButton actionButton;
    private boolean hasPendingAction = false;
    private boolean exitConfirmNeeded = false;
    PageViewPresenter presenter;
    private View anchorView;
    private androidx.appcompat.app.c_2 alertDialog;


    @Override
    public void onDocumentRequestDelete(Entity document) {
        loadPageEntity(document);
    }

    @Override
    public void showPasswordDialogResult(List<String> emails, List<FeedTag> userBoard) {
        // The alert manager is created once and then reused, keeping the anchorView it was first
        // given. With a null binder, nothing is shown.
        if (pageDetailHost == null) {
            pageDetailHost = new PingUserAlertsManager(getHostActivity(), anchorView);
        }
        if (binder != null) {
            pageDetailHost.checkAndShowAlert(binder.getUserBoard() , emails, userBoard, (actor) -> {
                handlePermissionDenied(userBoard, actor);
            } , false);
        }
    }

    @Override
    public void confirmDeleteSign(Entity document) {
        SignDocument signDoc = presenter.getCurrentSignDocument();
        // The document is compared by reference, not equals, so only the same instance as the
        // current sign document triggers the dialog unless exitConfirmNeeded is set.
        if(exitConfirmNeeded || (signDoc != null && signDoc == document)){
            new T4.b_2(requireContext())
                    .r(R.string.sign_deleted_title)
                    .g(R.string.sign_deleted_message)
                    .b(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onDocumentDeletedConfirmed(dialog, which))
                    .s();
        }
    }

    @Override
    public void onToolClick(View view, int toolType) {
        // The floating camera is stopped before the full-screen camera starts.
        stopFloatingCamera();
        startFullScreenCamera(toolType);
    }

    @Override
    public void onPageScrolled(int position, int offset) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().setScrollOffset(offset);
        }
    }
 
    @Override
    public void validatePdfPassword(FileItem file, String path, String password) {
        Log.v("PageView", "validatePdfPwd(), path = {}", path);
        // An empty path returns without any callback, so neither the viewer nor the
        // invalid-password path runs.
        if (!TextUtils.isEmpty(path)) {
            int ret = pageListener.checkPassword(path, password);
            Log.v("PageView", "validatePdfPwd(), ret = {}", ret);
            // Only 0 counts as accepted; any other result is treated as a wrong password. The
            // checker is closed only on success, before the viewer opens.
            if(ret == 0) {
                pageListener.close();
                openPdfViewer(file, path, password);
            }else {
                onPasswordInvalid(file);
            }
        }
    }

    @Override
    public void showDeleteSignDialog() {
        new T4.b_2(requireContext())
                .r(R.string.sign_deleted_title)
                .g(R.string.sign_deleted_message)
                .b(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> onExitConfirmed(dialog, which))
                .s();
    }

    public void hideSignPanel() {
        closeActivity(null);
        setFullScreen(false);
    }

    public void startMySign(final BinderPage page) {
        // Called when the signer begins to sign.
        setContentTopMargin();
        setFullScreen(true);
        updateProgressUi();
        configureSignatureSettings();
        presenter.startSign(page.getFile(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("PageView", "startMySign: success");
                // The callback can arrive after the fragment has lost its host, in which case the
                // page is not shown.
                if (getHostActivity() != null) {
                    setCurrentPageFile(page.getFile());
                    pager.showPage(page);
                    showSignFor(page.getFile());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
            }
        });

    }

    @Override
    public void onToolbarVisibilityChanged(boolean isShown) {

    }

    @Override
    public boolean isPasswordRequired(String path) {
        return presenter.isPasswordRequired(path);
    }

    @Override
    public void onPageSelected(SignDocument signDoc) {
        // Nothing is updated until the action panel exists.
        if (actionPanel != null) {
            updateTitle(signDoc.getName());
            updateActionPanel(signDoc);
            updatePageIndicator();
        }
    }

    @Override
    public boolean isSignable() {
        return PagePreviewHelper.isWebLink(getCurrentEntity());
    }

    @Override
    public void onPlayAudio(String audioPath) {
        Log.i("PageView", "onPlayAudio(), url={}", audioPath);
        // A null or empty path is ignored and no player is launched.
        if (!TextUtils.isEmpty(audioPath)) {
            UiUtils.launchPlayer(AppContext.getAppContext(), Uri.parse(audioPath));
        }
    }

    public void showAddPageMenu() {
        if (!DialogUtils.checkConnection(getContext())) {
            return;
        }
        // Unsaved page changes are saved first, and the sign-creation step runs only if the save
        // succeeds. On error, the user stays on the page.
        if (getPrimaryFragment2().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment2().saveChanges(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    openCreateSign();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    handleError();
                }
            });
        } else {
            openCreateSign();
        }
    }

    public void startMySignForRequest(SignDocument doc) {
        // Called when the signer begins to sign a requested document.
        setContentTopMargin();
        setFullScreen(true);
        configureSignatureSettings();
        if (presenter != null) {
            // Colors must be set on the presenter before signing starts. presenter is checked
            // again in the callback because it may have been cleared meanwhile.
            presenter.setSignColors(doc, colorStartArray, colorEndArray);
            presenter.startSign(doc, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.i("PageView", "startMySign: success");
                    // The sign mode is set to 2 even when the host is gone. updateMenuState then
                    // shows Next.
                    SignSession.getInstance().setSignMode(2);
                    if (getHostActivity() != null) {
                        if (presenter != null) {
                            presenter.loadSignElements();
                        }
                        updateProgressUi();
                        setCurrentPageFile(doc);
                        showSignFor(doc);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onElementDrop(CommentPositionBinder oo, float xInPage, float yInPage) {
        if (presenter != null) {
            // The drop target is a new page built only from the binder id and the current entity
            // id. The coordinates are in page space.
            BinderPage currentPage = new BinderPage();
            currentPage.setObjectId(binder.getObjectId());
            currentPage.setItemId(getCurrentEntity().getId());
            presenter.addElement(currentPage, oo, xInPage, yInPage);
        }
    }

    public void showSignActionPopup() {

        // Outside signature flow, or on a non-signable page, this closes the activity, cancels
        // editing and leaves full screen instead of showing the popup.
        if (binder.isSignatureFlow() && isCurrentPageSignable()) {
            popupWindow = DialogUtils.createSignPopup(getHostActivity(), this);
            // The popup factory may return null, in which case nothing is shown.
            if (popupWindow != null) {
                popupWindow.showAtLocation(rootView.findViewById(R.id.page_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            // Editing is cancelled and full screen turned off after closeActivity has already
            // requested finish.
            closeActivity(null);
            PageFragment pageFragment = getPrimaryFragment2();
            if (pageFragment != null) {
                pageFragment.cancelEditing();
            }
            setFullScreen(false);
        }

    }

    @Override
    public void navigateToViewSignFile(SignDocument doc, boolean completed) {
        // The bottom panel and toolbars are hidden and edit mode is left before the flow-specific
        // navigation below.
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        dismissToolbars();
        PageFragment pageFragment = getPrimaryFragment2();
        if (pageFragment == null) {
            Log.w("PageView", "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            pageFragment.setEditMode(false);
        }

        // Assign-fields flow is checked before signature flow, so a binder in both only sends the
        // payload and never the broadcast.
        if (binder.isAssignFieldsFlow()) {
            // Assign-fields flow: notify listeners and close.
            Payload payload = new Payload(217);
            ad.c_2.c().j(payload);
            closeActivity(null);
        } else if (binder.isSignatureFlow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_FIELDS_ASSIGNED);
            Z.a_2.b(getContext()).d(intent);
            closeActivity(null);
        } else {
            Navigator.openSignFile(getContext(), binder, doc, false);
            // The adapter is attached in a later message, after openSignFile has returned.
            mainHandler.post(this::attachAdapter);
        }
    }

    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateProgressUi();
    }

    @Override
    public void showFiles(List<FileItem> pdfFiles) {
        Log.d("PageView", "showFile, count={}", pdfFiles.size());
        // Pages of all files are flattened into one list in file order. The pager is reset before
        // the new pages are set and always restarts at index 0, even when the list is empty.
        List<Entity> pdfPages = new ArrayList<Entity>();
        for (FileItem pdfFile : pdfFiles) {
            pdfPages.addAll(pdfFile.getPages());
        }

        pager.reset();
        pagerAdapter.setPages(pdfPages);
        setCurrentPage(0);
        updatePageNumber(0);
        if (isClipMode()) {
            actionPanel.enterClipMode();
        }
    }

    @Override
    public void onSignatureList(List<SignatureElement> signatures) {
        // no-op
    }

    public void onSignDone(final SignDocument signDocument) {
        // Mode 3 is set first, even for a null document. Only sign status 40 also marks the
        // session completed.
        SignSession.getInstance().setSignMode(3);
        if (signDocument != null && signDocument.getSignStatus() == 40) {
            SignSession.getInstance().setSignCompleted(true);
        }

        setContentTopMargin();

        if (binder != null && binder.isSignatureFlow()) {
            SignSession.getInstance().setInSignFlow(true);
        }

        configureSignatureSettings();
        if (presenter != null) {
            presenter.setSignColors(signDocument, colorStartArray, colorEndArray);
        }

        // A null document skips the page and title update, but the indicator, panel and delayed
        // refresh below still run with null.
        if (signDocument != null) {
            setCurrentPageFile(signDocument);
            updateTitle(signDocument.getOriginalFileName());
        }
        updatePageIndicator();

        if (binder != null && binder.isSignatureFlow() && !isWorkflowMock()) {
            // actionPanel is used here without a null check.
            actionPanel.showSignPanel();
        } else {
            setPanelEnabled(true);
            updateButtons(signDocument);
        }

        // The refresh runs 100 ms later through mainHandler and receives the same, possibly null,
        // document.
        mainHandler.postDelayed(()->refreshSignature(signDocument), 100);
        if(bottomBar!=null){
            bottomBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void showInvalidRequestDialog() {
        Log.d("PageView", "showInvalidRequestDialog: ");
        DialogUtils.showInvalidRequest(requireContext(),null);
    }

    public boolean switchToAnnotationTray(boolean forceToRegular) {
        Log.d("PageView", "switchToAnnotationTray(), force={}", forceToRegular);
        if (actionPanel == null) {
            return false;
        }
        // The tray is entered only when forced or when the panel reports it as available.
        if (!(forceToRegular || actionPanel.isAnnotationTrayAvailable())) {
            return false;
        }

        if (getPrimaryFragment2() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).enterAnnotationMode();
            actionPanel.resetTools();
            actionPanel.showAnnotationTray();
        } else {
            Log.i("PageView", "Primary item is null");
            mainHandler.post(this::showInitialPage);
        }
        // This returns true even when the tray is not shown yet because no primary page exists and
        // the initial page is posted instead.
        return true;
    }

    @Override
    public void onBackClick(View view) {
        // The drawing draft is cleared only in drawing mode, and only for a BinderPage with a file
        // resource. The temp binder is deleted and the activity finished in every case.
        if(drawingEnabled) {
            Entity entity = getCurrentEntity();
            if (entity instanceof BinderPage) {
                Entity fileResource = ((BinderPage) entity).getFileResource();
                if (fileResource != null) {
                    DrawingDraftCache.INSTANCE.clear(fileResource.getId());
                }
            }
        }
        WhiteboardHelper.deleteTempBinder();
        getHostActivity().finish();
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    /**
     * Resets the annotation state and closes the page detail view.
     */
    @Override
    public void closeActivity(View view) {
        // Annotation state is reset before finish so it is not left behind when the activity
        // closes.
        resetAnnotationState();
        getHostActivity().finish();
    }

    @Override
    public void openWebNote(BinderPage page, String watermark, String displayName) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());

        WebNoteEditor.start(getHostActivity(), this, 102,
                PagePreviewHelper.getTitle(getCurrentEntity()), displayName, binderPageVO);
    }

    @Override
    public void onMemoryUsage(int sizeInByte) {
        if (actionPanel != null && actionPanel.isRecording()) {
            long currentSize = annotationController.getMemorySize();
            // Warn from 450 MB on, stop recording from 495 MB on.
            if (currentSize >= 471859200L) {
                // Size is counted in half megabytes (524288 bytes) and then halved, with an odd
                // remainder rounding up. For example, 472383488 bytes gives 901 halves, which
                // shows as 451MB, and 471859200 bytes gives 900 halves, which shows as 450MB.
                int halfMegabytes = (int) (currentSize / 524288L);
                int megabytes = halfMegabytes / 2 + halfMegabytes % 2;
                actionPanel.showWarning(AppContext.getFormattedString(R.string.annotation_size_warning,
                        String.format("%dMB", megabytes), String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + currentSize);
            }

            // This check is independent of the warning above, so a size past this limit both shows
            // the warning and stops recording in the same call.
            if (currentSize >= 519045120L) {
                refreshActiveTools();
                updateButtons(getCurrentEntity());
                cameraState = 1;
                setRecordingState(false);
            }
        }

    }


    /**
     * Navigates to the element that belongs to the primary page.
     */
    public void showPrimaryPageInfo() {
        PageFragment pageFragment = getPrimaryFragment2();
        // Nothing happens without a primary page or when the presenter has no element for its id.
        if (pageFragment != null) {
            String pageId = pageFragment.getPageId();
            PageReference page = presenter.getPageElement(pageId);
            if (page == null) {
                return;
            }

            navigateToPage(page);
        }
    }

    @Override
    public void onCloseRequested() {
        // The sign-closed broadcast is sent only in signature flow, and before closing.
        if (binder.isSignatureFlow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_SIGN_CLOSED);
            Z.a_2.b(getContext()).d(intent);
        }
        closeActivity(null);
    }

    @Override
    public void onFileSelected(FileItem fileItem) {
        ad.c_2.c().j(new Payload(fileItem, 213));
        getHostActivity().finish();
    }

    @Override
    public void openSignTarget(FeedEntry feedEntry, Bundle bundle, boolean completed) {
        // A null bundle is replaced so the navigator always receives one.
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (completed) {
            Navigator.openFeedDetail(getHostActivity(), feedEntry, bundle);
        } else {
            Navigator.openFeed(getHostActivity(), feedEntry, bundle);
        }
    }

    @Override
    public void onAnnotationsCleared() {
    }

    @Override
    public void onExitEditMode() {
        // Each field is read once into a local so the null check and the call use the same
        // instance.
        PageDetailActionPanel panel = this.actionPanel;
        if (panel != null) {
            panel.stopRecording();
        }
        PageViewPresenter pagePresenter = this.presenter;
        if (pagePresenter != null) {
            pagePresenter.setAnnotating(false);
        }
        // The floating camera is stopped and hidden only when clip mode is on.
        if (clipEnabled) {
            stopFloatingCamera();
            setFloatingCameraShown(false);
        }
        AnnotationRecorder recorder = this.annotationController;
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Updates the sign menu item for the current sign mode.
     *
     * @param enabled whether the menu action is enabled
     */
    protected void updateMenuState(boolean enabled) {
        int coloId;
        // Form flow always shows a fresh Submit action view and returns before the sign-mode
        // handling, so the mode is ignored here.
        if (binder.isFormFlow()) {
            if (actionPanel != null) {
                actionPanel.hideAnnotationTools();
            }
            if (pagesMenuItem != null) {
                pagesMenuItem.setVisible(false);
            }
            if (signMenuItem != null) {
                signMenuItem.setVisible(true);
                MenuButton button = new MenuButton(requireContext());
                button.setText(getString(R.string.submit));
                button.setOnClickListener(v -> onMenuItemClicked(v));
                button.setEnabled(enabled);
                signMenuItem.setActionView(button);
            }
            return;
        }
        // Only modes 1 and 4 (Done) and 2 (Next) change the sign item. Any other mode, including
        // the 3 set by onSignDone, leaves the menu as it was.
        int mode = SignSession.getInstance().getSignMode();

        switch (mode) {
            case 1:
            case 4:
                if (pagesMenuItem != null) {
                    pagesMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                }
                String title = AppContext.getResourceString(R.string.done);
                SpannableString spannableString = new SpannableString(title);
                // In modes 1 and 4, enabled only changes the title color. Unlike mode 2, the item
                // itself is not enabled or disabled.
                if (enabled) {
                    coloId = S4.a_2.b(requireContext(), R.attr.menu_text_enabled, 0);
                } else {
                    coloId = S4.a_2.b(requireContext(), R.attr.menu_text_disabled, 0);
                }
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(coloId);
                spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
                if (signMenuItem != null) {
                    signMenuItem.setTitle(spannableString);
                }
                break;
            case 2: {
                if (pagesMenuItem != null) {
                    pagesMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                    signMenuItem.setEnabled(enabled);
                    title = AppContext.getResourceString(R.string.next);
                    spannableString = new SpannableString(title);
                    if (enabled) {
                        coloId = S4.a_2.b(requireContext(), R.attr.menu_text_enabled, 0);
                    } else {
                        coloId = S4.a_2.b(requireContext(), R.attr.menu_text_disabled, 0);
                    }
                    foregroundColorSpan = new ForegroundColorSpan(coloId);
                    spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
                    signMenuItem.setTitle(spannableString);
                }
                break;
            }
        }
    }

    @Override
    public void onPasswordInvalid(FileItem file) {
        // Posting defers the dialog until after the current call stack, and onto mainHandler's
        // thread.
        mainHandler.post(() -> showInvalidPassword(file));
    }

    @Override
    public void onFieldTap(View view) {
        Entity currentPage = getCurrentDisplayPage();
        if (presenter != null && currentPage != null) {
            presenter.openField(currentPage, getArguments(), true);
        }
    }

    /**
     * Shows the sign popup, or a confirmation dialog.
     */
    public void showSignPopupOrDialog() {
        if (binder.isSignatureFlow()) {
            popupWindow = DialogUtils.createSignPopup(getHostActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation(rootView.findViewById(R.id.page_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new T4.b_2(requireActivity())
                    .r(R.string.sign_confirm_title)
                    .g(R.string.sign_confirm_message)
                    .b(false)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> onSettingsDialogOk(dialog, which))
                    .s();
        }
    }

    @Override
    public void onSignError(UserBinder userBinder) {
        postChatEvent(userBinder, true);
        UiUtils.showToast(AppContext.getAppContext(), R.string.sign_failed);
    }

    @Override
    public void goToPrevPage() {
        if (pager.getCurrentItem() > 0) {
            // The current page is told it is being left before the pager moves. On the first page,
            // nothing moves and a warning is logged.
            getPrimaryFragment2().onLeavePage();
            BinderPager binderPager = pager;
            binderPager.setCurrentItem(binderPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    @Override
    public void openAnnotationConfig(View view) {
        Bundle args = new Bundle();
        // Without a config, the extra is omitted entirely rather than sent as a default value.
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getValue());
        }
        UiUtils.startFragment(getHostActivity(), Navigator.getActivityClass(8), AnnotationOptionsFragment.class.getName(), args);
    }

    protected void bindToolButtons(Submission submission, int tabPosition) {
        // While a field drag is running, the toolbar is left as it is; rebuilding it would remove
        // the views the drag started from.
        if(dragInProgress){
            return;
        }
        // Every call rebuilds all seven field buttons from scratch, in the order signature,
        // initials, date, text, checkbox, full name, stamp.
        toolbarContainer.removeAllViews();
        // The color arrays are loaded once, and only if they are not already set. A caller that
        // assigned colorStartArray beforehand keeps its own values.
        if(colorStartArray==null) {
            colorStartArray = (AppContext.getAppContext().getResources().getStringArray(ColorResources.field_colors_start));
        }
        if(colorEndArray==null) {
            colorEndArray = (AppContext.getAppContext().getResources().getStringArray(ColorResources.field_colors_end));
        }
        // The tab position wraps around the color arrays, so with 3 colors tab 4 uses index 1. The
        // position must not be negative, and each array must be non-empty, or this throws.
        int start= Color.parseColor(colorStartArray[tabPosition%colorStartArray.length]);
        int end=Color.parseColor(colorEndArray[tabPosition%colorEndArray.length]);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        signatureButton = new SignatureFieldView(AppContext.getAppContext());
        signatureButton.setLayoutParams(layoutParams);
        signatureButton.setData(AppContext.getResourceString(R.string.field_signature), R.drawable.ic_field_signature, start, end, true);
        signatureButton.setOnLongClickListener(this::startSignatureDrag);
        toolbarContainer.addView(signatureButton);
        initialsButton = new SignatureFieldView(AppContext.getAppContext());
        initialsButton.setLayoutParams(layoutParams);
        initialsButton.setData(AppContext.getResourceString(R.string.field_initials), R.drawable.ic_field_initials, start, end, true);
        initialsButton.setOnLongClickListener(this::startInitialsDrag);
        toolbarContainer.addView(initialsButton);
        dateButton = new SignatureFieldView(AppContext.getAppContext());
        dateButton.setLayoutParams(layoutParams);
        dateButton.setData(AppContext.getResourceString(R.string.field_date), R.drawable.ic_field_date, start, end, true);
        dateButton.setOnLongClickListener(this::startDateDrag);
        toolbarContainer.addView(dateButton);
        textButton = new SignatureFieldView(AppContext.getAppContext());
        textButton.setLayoutParams(layoutParams);
        textButton.setData(AppContext.getResourceString(R.string.field_text), R.drawable.ic_field_text, start, end, true);
        textButton.setOnLongClickListener(this::startTextDrag);
        toolbarContainer.addView(textButton);

        checkboxButton = new SignatureFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        checkboxButton.setLayoutParams(layoutParams);
        checkboxButton.setData(AppContext.getResourceString(R.string.field_checkbox), R.drawable.ic_field_checkbox, start, end, true);
        checkboxButton.setOnLongClickListener(this::startCheckboxDrag);
        toolbarContainer.addView(checkboxButton);

        fullNameButton = new SignatureFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        fullNameButton.setLayoutParams(layoutParams);
        fullNameButton.setData(AppContext.getResourceString(R.string.field_full_name), R.drawable.ic_field_full_name, start, end, true);
        fullNameButton.setOnLongClickListener(this::startFullNameDrag);
        toolbarContainer.addView(fullNameButton);

        stampButton = new SignatureFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        stampButton.setLayoutParams(layoutParams);
        stampButton.setData(AppContext.getResourceString(R.string.field_stamp), R.drawable.ic_field_stamp, start, end, true);
        stampButton.setOnLongClickListener(this::startStampDrag);
        toolbarContainer.addView(stampButton);

        toolbarContainer.setVisibility(View.VISIBLE);

        applyAnnotationColors(submission, tabPosition);
    }

    public void doneSelectedElement(View btn) {
        if (!DialogUtils.checkConnection(getContext())) {
            return;
        }
        // As in showAddPageMenu, the confirm action runs only after a successful save, or directly
        // when nothing is pending. Without a connection, nothing happens.
        if (getPrimaryFragment2().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment2().saveChanges(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    onSignConfirmAction(btn,false, false, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "doneSelectedElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                    handleError();
                }
            });
        } else {
            onSignConfirmAction(btn,false, false, null);
        }
    }

    @Override
    public void onSignedItemError(UserBinder userBinder) {
        UiUtils.showToast(AppContext.getAppContext(), R.string.sign_item_failed);
    }

    @Override
    public void onProgress(int pageIndex, String message) {

    }

    @Override
    public void onFieldSigned(BinderPage currentPageFile, String label, String content) {
        if (presenter != null) {
            presenter.saveFieldValue(currentPageFile, label, true, content);
        }
    }

    @Override
    public void goToNextPage() {
        // The bound is count minus one, so on the last page, or with no pages, nothing moves.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment2().onLeavePage();
            BinderPager binderPager = pager;
            binderPager.setCurrentItem(binderPager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

}
