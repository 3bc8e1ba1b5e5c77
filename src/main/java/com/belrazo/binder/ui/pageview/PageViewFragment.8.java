package com.belrazo.binder.ui.pageview;

import actions.ActionHandler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import app.annotation.AnnotationStore;
import app.core.ValueCache;
import camera.CameraCallback;
import app.chat3.ChatController;
import com.belrazo.binder.ui.annotation.pageview.layer.LayerViewCallbacks;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.MXDialogFragment;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.MeetCamera;
import com.belrazo.util.Log;
import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;
import events.EventDispatcher;
import java.util.ArrayList;
import java.util.List;
import ui.mention.MentionListAdapter;
import message.TextMessage;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;
import parcel.ParcelUtils;
import app.model.Payload;
import app.res.R;
import app.settings.AppSettings;
import app.core.ShapeTool;
import share.ShareManager;
import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import app.media2.BinderUtil;
import app.media2.ChatMemberUtils;
import app.media2.ImageRecycler;
import app.media2.ImageUtils2;
import video.VideoRecorder;

/**
 * Page viewer fragment that also receives toolbar, dialog, signature, recorder, floating-camera
 * and layer callbacks. Dialogs are matched by their tag strings, so each tag used when showing a
 * dialog must match the one checked in onCreateContentView and onPositiveButtonClicked.
 */
public class PageViewFragment extends BasePageViewFragment
        implements MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, MXDialogFragment.DialogListener, SignatureThumbAdapter.OnItemSelectedListener,
        VideoRecorder.Callback, FloatingWindowService.Callback, CameraCallback, LayerViewCallbacks.Listener {
    private static final String TAG = "PageView";

    protected PageDetailActionPanel actionPanel;
    BinderPageView presenter;
    private View commentInputContainer;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionListAdapter mentionAdapter;

    protected SignatureThumbAdapter pageAdapter;
    protected LinearLayout bottomPanel;

    private SignFieldView bookmarkHelper;
    private ConstraintLayout bottomBar2;

    private PingUserAlertsManager pageDetailHost;

    private MXDialogFragment selectionManager;

    private Button actionButton2;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment, and
     * posted work runs there.
     */
    private final Handler mainHandler = new Handler();

    private int cameraState = 0;

    private String[] colorEndArray;
    private boolean hasPendingAction = false;
    private boolean isFromTransactionOverview = false;

    /**
     * Stays at -1 until setPendingTimestamp stores a value.
     */
    private long filePageFeedSequence = -1L;
    private androidx.appcompat.app.c_2 confirmDialog;
    private FloatingWindowService floatingService;
    private boolean whiteboardAnnotationShown;

    @Override
    public View onCreateContentView(MXDialogFragment dialog) {
        // Builds the body for the rename, to-do and password dialogs. Any other tag returns null
        // and gets no custom content.
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            View view = t2().getLayoutInflater().inflate(R.layout.rename_dialog, null);
            EditText editName = (EditText) view.findViewById(R.id.rename_input);
            editName.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defVal = args.getString("defaultText", "");
                editName.setText(defVal);
            }
            // Selecting the prefilled name means the first keystroke replaces it instead of
            // appending to it.
            editName.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = t2().getLayoutInflater().inflate(R.layout.add_todo_dialog, null);
            AutoMentionedTextView editName = (AutoMentionedTextView) view.findViewById(R.id.text_input);
            editName.setAdapter(mentionAdapter);
            editName.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionedListener() {
                @Override
                public void onFilterText(CharSequence text) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setFilterText(text.toString());
                    }
                }

                @Override
                public void onShowDropDown() {
                    if (mentionAdapter != null) {
                        ChatMemberUtils.fetchMissingMembers(mentionAdapter);
                    }
                }
            });

            Bundle args = dialog.getArguments();
            if (args != null) {
                String defVal = args.getString("defaultText", "");
                editName.setText(defVal);
            }
            // The watcher is added after the default text is set, so that prefill does not fire
            // it. The button state only follows later edits.
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input keeps the positive button disabled.
                    if (s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = t2().getLayoutInflater().inflate(R.layout.password_dialog, null);
            EditText editText = (EditText) view.findViewById(R.id.text_input);
            editText.setHint(R.string.password_hint);
            return view;
        }

        return null;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public void onError(int errorCode, String message) {
    }

    @Override
    public void onPositiveButtonClicked(MXDialogFragment dialog) {
        // The base class handles the click before the tag-specific work here.
        super.onPositiveButtonClicked(dialog);
        String tag = dialog.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable parcelable = args.getParcelable("entity");
                Object object = ParcelUtils.unwrap(parcelable);
                if (object instanceof BinderPageVO) {
                    // The presenter gets a fresh BinderPage that carries only the item id and
                    // object id taken from the wrapped value object.
                    BinderPage entity = new BinderPage();
                    entity.setItemId(((BinderPageVO) object).getItemId());
                    entity.setObjectId(((BinderPageVO) object).getObjectId());

                    BinderPageView presenter = this.presenter;
                    if (presenter != null) {
                        presenter.rotatePage(entity);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            EditText editText = (EditText) dialog.getContentDialog().findViewById(R.id.rename_input);
            UiUtils.hideSoftKeyboard(t2(), editText);
            String text = editText.getText().toString();
            // A blank or whitespace-only name closes the dialog without renaming anything.
            if (text.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Parcelable parcelable = args.getParcelable("entity");
                    Object object = ParcelUtils.unwrap(parcelable);

                    if (object instanceof BinderPageVO) {
                        BinderPage entity = new BinderPage();
                        entity.setItemId(((BinderPageVO) object).getItemId());
                        entity.setObjectId(((BinderPageVO) object).getObjectId());

                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.renamePage(entity, text);
                        }
                    } else if (object instanceof BinderFileVO) {
                        FileItem file = new FileItem();
                        file.setItemId(((BinderFileVO) object).getItemId());
                        file.setObjectId(((BinderFileVO) object).getObjectId());
                        // Sign files are converted to a SignDocument before renaming so the
                        // presenter receives the signing type.
                        if (((BinderFileVO) object).isSignFile()) {
                            file = file.toSignDocument();
                        }
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.renameFile(file, text);
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText editText = (EditText) dialog.getContentDialog().findViewById(R.id.text_input);
            UiUtils.hideSoftKeyboard(t2(), editText);
            String text = editText.getText().toString();
            if (text.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Parcelable parcelable = args.getParcelable("entity");
                    Object object = ParcelUtils.unwrap(parcelable);

                    if (object instanceof BinderFileVO) {
                        FileItem entity = new FileItem();
                        entity.setItemId(((BinderFileVO) object).getItemId());
                        entity.setObjectId(((BinderFileVO) object).getObjectId());
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.createFileTodo(text, null, entity);
                        }
                    } else if (object instanceof BinderPageVO) {
                        BinderPage entity = new BinderPage();
                        entity.setItemId(((BinderPageVO) object).getItemId());
                        entity.setObjectId(((BinderPageVO) object).getObjectId());
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.createPageTodo(text, null, entity);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            EditText editText = (EditText) dialog.getContentDialog().findViewById(R.id.text_input);
            UiUtils.hideSoftKeyboard(t2(), editText);
            String password = editText.getText().toString();
            Bundle args = dialog.getArguments();
            Parcelable parcelable = args.getParcelable("entity");
            // Stays null unless the wrapped entity is a BinderFileVO. That null is passed on to
            // either branch below.
            FileItem binderFile = null;
            Object object = ParcelUtils.unwrap(parcelable);
            if (object instanceof BinderFileVO) {
                binderFile = ((BinderFileVO) object).toBinderFile();
            }
            // An empty password does not open the file. It removes the item instead.
            if (!TextUtils.isEmpty(password)) {
                BinderPageView presenter = this.presenter;
                if (presenter != null) {
                    presenter.openWithPassword(binderFile, password);
                }
            } else {
                deleteItem(binderFile);
            }
        } else if ("rearrange_pages_dlg".equals(tag)) {
            rearrangeFile();
        }
    }

    @Override
    public void onSwitchCamera(MeetCamera.CameraEvent cameraEvent) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", cameraEvent);
        if (floatingService != null) {
            floatingService.switchCamera(cameraEvent.getCameraId());
        }
    }

    public String getBinderTitle() {
        return BinderUtil.getMeetTitle(currentBinder.getUserBoard());
    }

    public void setPendingTimestamp(long timestamp) {
        filePageFeedSequence = timestamp;
    }

    @Override
    public void onCameraClose(View view) {
        // Resetting the camera state to 0 comes before the buttons are refreshed, so they reflect
        // the closed camera.
        cameraState = 0;
        updateButtons(getCurrentEntity());
        setRecordingState(false);
    }

    @Override
    public void resetPanels() {

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (bottomBar2 != null) {
            bottomBar2.setVisibility(View.GONE);
        }

        getPrimaryFragment2().resetPanels();
        setFullScreen(false);
    }

    @Override
    public void onFeedTagsLoaded(List<FeedTag> list) {
        ChatMemberUtils.reloadBots2(mentionAdapter, list);
    }

    /**
     * Returns null when the watermark feature is disabled or the watermark setting is off.
     * Otherwise it returns the frame with the watermark overlaid, or null if the overlay runs out
     * of memory.
     */
    @Override
    public Bitmap onCreateVideoWatermark(Bitmap frame) {
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.disable_video_watermark)) {
            return null;
        }

        Bitmap result = null;
        Bitmap watermark = null;
        try {
            if (!AppSettings.getInstance().isNoteWatermarkShown()) {
                return null;
            }
            if (!AppSettings.getInstance().hasWatermarkImage()) {
                // Both decode paths are sampled against a 320 x 520 bound to limit memory use.
                watermark = ImageUtils2.decodeSampledBitmapResource(getResources(), R.drawable.default_watermark, 320, 520);
            } else {
                String watermarkImage = AppSettings.getInstance().getServerUrl();
                if (!TextUtils.isEmpty(watermarkImage)) {
                    watermark = ImageUtils2.decodeSampledBitmap(watermarkImage, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
            watermark = null;
        }
        try {
            result = ImageUtils2.overlayBitmap(frame, watermark);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        // The decoded watermark is recycled once the overlay step finishes, whether that step
        // succeeds or fails. Only the result is returned.
        ImageRecycler.recycleBitmap(watermark);

        return result;
    }

    @Override
    public void onSessionEnded() {
        if (presenter != null) {
            presenter.setSessionActive(false);
        }

        // The keep-screen-on flag is cleared once the session has ended.
        DialogUtils.setKeepScreenOn(false, t2());
        Toast.makeText(getContext(), R.string.session_ended, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCommentsCountChanged(int commentCount) {
        // Ignores the callback if the activity is gone or finishing.
        if (t2() == null || t2().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setCommentsCount(commentCount);
        }
    }

    @Override
    public void onSignDocumentReady(SignDocument signDocument, String message) {
        getPrimaryFragment2().dismissPopups();
        Intent intent = ESignActivity.createIntent(requireContext(),
                currentBinder.getObjectId(), presenter.getSignFile(),
                4);
        startActivity(intent);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ShapeTool type) {
        actionPanel.setShapeDrawTool(type);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    /**
     * Resolves the binder in this order. A "workflow_binder_id" argument replaces the current
     * binder. Then, for a binder that is not type one hundred and is in e-sign edit mode, a
     * non-empty "edit_org_binder_id" replaces it again.
     */
    protected Board getTargetBinder() {
        Board binder = currentBinder;
        Bundle args = getArguments();
        if (args != null && args.containsKey("workflow_binder_id")) {
            String binderId = args.getString("workflow_binder_id", "");
            binder = new Board(binderId);
        }

        if (!binder.isTypeOneHundred()) {
            boolean isEdit = getArguments().getBoolean(
                    "e_sign_is_edit", false);
            if (isEdit) {
                String editBinderId = getArguments().getString(
                        "edit_org_binder_id");
                // The adapter receives the edit binder id even when it is empty, but the binder is
                // switched only when that id is non-empty.
                pageAdapter.setEditBinderId(editBinderId);

                if (!TextUtils.isEmpty(editBinderId)) {
                    binder = new Board(editBinderId);
                }
            }
        }

        return binder;
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onSwitchCameraClick() {
        // Switching camera is refused while this user is the presenter in an active live meeting.
        if (LiveMeetManager.isMeetActive() && LiveMeetManager.getInstance().isPresenter()) {
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.switch_camera_not_allowed), null);
            return;
        }

        FragmentActivity activity = t2();
        if (activity == null) {
            return;
        }

        // After the permission request completes, the callback forwards the given index to
        // onClipClick.
        permissionHelper.request(activity,
                20190,
                (index) -> {
                    onClipClick(index);
                });
    }

    @Override
    public void onRotatePage(BinderPage page) {
        MXDialogFragment.Builder builder = new MXDialogFragment.Builder(t2());
        builder.setMessage(AppContext.getResourceString(R.string.rotate_page_confirm));
        builder.setPositiveButton(AppContext.getResourceString(android.R.string.ok), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel));
        Bundle args = new Bundle();
        EntityVO entityVO = new BinderPageVO();
        entityVO.setItemId(page.getId());
        entityVO.setObjectId(page.getObjectId());
        // Stored under "entity" so that onPositiveButtonClicked can unwrap it as a BinderPageVO
        // for the "rotate_page_dlg" tag.
        args.putParcelable("entity", ParcelUtils.wrap(entityVO));
        builder.setArguments(args);
        super.showDialog(builder.create(), "rotate_page_dlg");
    }

    /**
     * Rebuilds the "workflow_esign_real_signees" argument from a SignDocument. That document is
     * identified by the not-started step item id and by the object id of the first signee whose id
     * is non-empty. A missing or empty list leaves the arguments unchanged.
     */
    @Override
    public void refreshWorkflowSignees() {
        List<BinderSigneeVO> realSigneeList = (List<BinderSigneeVO>) ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (realSigneeList == null || realSigneeList.isEmpty()) {
            return;
        }

        List<Entity> list = new ArrayList<>(realSigneeList.size());
        String orgBinderId = "";
        for (BinderSigneeVO vo : realSigneeList) {
            Entity signee = vo.toBinderSignee();
            list.add(signee);

            if (TextUtils.isEmpty(orgBinderId)) {
                orgBinderId = signee.getObjectId();
            }
        }

        String itemId = getArguments().getString(
                "workflow_not_started_step_item_id");
        SignDocument document = new SignDocument();
        document.setItemId(itemId);
        document.setObjectId(orgBinderId);

        // The same list is cleared and refilled, then wrapped again, so the arguments end up
        // holding the refreshed signees.
        realSigneeList.clear();
        for (Submission s : document.getSignees()) {
            BinderSigneeVO vo = new BinderSigneeVO();
            vo.copyFrom(s);
            realSigneeList.add(vo);
        }
        getArguments().putParcelable(
                "workflow_esign_real_signees",
                ParcelUtils.wrap(realSigneeList));
    }

    @Override
    public void onEntitiesLoaded(List<Entity> entities) {
        // The loader is reset before the adapter gets the new entities. The view then returns to
        // the first page with progress at 0.
        pageLoader.reset();
        pagerAdapter.setEntities(entities);
        setCurrentPage(0);
        onProgress(0);
    }

    public void setupCommentInput() {
        commentInputContainer = rootView.findViewById(R.id.comment_input_container);
        commentInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.comment_input);
        commentInput.setOnFocusChangeListener((view, hasFocus) ->
        {
            adjustSoftInput(view, hasFocus);
        });
        commentInput.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
        BinderPageView presenter = this.presenter;
        // Mentions are attached unless the presenter reports them disabled. A null presenter
        // counts as mentions enabled.
        if (presenter == null || !presenter.isMentionDisabled()) {
            commentInput.setAdapter(mentionAdapter);
        }
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onFilterText(CharSequence charSeq) {
                if (mentionAdapter != null) {
                    mentionAdapter.setFilterText(charSeq.toString());
                }
            }

            @Override
            public void onShowDropDown() {
                if (mentionAdapter != null) {
                    ChatMemberUtils.fetchMissingMembers(mentionAdapter);
                }
            }
        });
    }

    @Override
    public void onSendPageMessage(BinderPage page, String message, String label, String privacy) {
        if (presenter != null) {
            // The lookup is keyed by the page's binder id. If a ChatController with a message
            // sender is cached, the text is sent through it. Otherwise it falls back to sharing.
            ChatController chatToolbar = (ChatController) ValueCache.getInstance().get(page.getBinderId(), "ChatController");
            if (chatToolbar != null && chatToolbar.getMessageSender() != null) {
                chatToolbar.getMessageSender().send(null, new TextMessage(message, privacy));
            } else {
                // The shared ShareManager is reset before it is configured so state from an
                // earlier share is not carried over.
                ShareManager.getInstance().reset();
                // Requires the presenter to also implement AnnotationStore, because the cast fails
                // otherwise.
                ShareManager.getInstance().setAnnotationStore((AnnotationStore) presenter);
                ShareManager.getInstance().setActivity(t2());
                ShareManager.getInstance().setPage(page);
                boolean isUserFeed = true;
                // A page with no annotations is shared with isUserFeed set to false.
                if (((AnnotationStore) presenter).getAnnotations(page).isEmpty()) {
                    isUserFeed = false;
                }
                ShareManager.getInstance().share(true, isUserFeed, message, 1);
            }
        }
    }

    @Override
    public void onCommentPositionChanged(float x, float y) {
        if (commentInput != null) {
            // Relies on the Bundle that onAddCommentAt stored as the input's tag, and updates its
            // position in place.
            Bundle extras = (Bundle) commentInput.getTag();
            extras.putFloat("x", x);
            extras.putFloat("y", y);
            commentInput.setTag(extras);
        }
    }

    @Override
    public void onActionClick(View view) {
        ActionHandler.getInstance().performAction();
    }

    public void showWhiteBoardAnnotationTray() {
        Log.d(TAG, "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null) {
            return;
        }
        // The flag is set even when the tray cannot be shown yet.
        this.whiteboardAnnotationShown = true;

        if (getPrimaryFragment2() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).prepareAnnotation();
            actionPanel.hideBottomToolbar();
            actionPanel.showAnnotationTools();
        } else {
            Log.i(TAG, "Primary item is null");
            mainHandler.post(() -> refreshPages());
        }

        actionPanel.updateToolbar();
    }

    @Override
    public void onPageChanged() {
        updateButtons(getCurrentEntity());
        updatePagerState();
    }

    @Override
    public void showUnableToEditAlert() {
        MXDialogFragment.Builder builder = new MXDialogFragment.Builder(t2());

        builder.setMessage(AppContext.getResourceString(R.string.unable_to_edit_message));
        builder.setTitle(R.string.unable_to_edit_title);
        builder.setPositiveButton(AppContext.getResourceString(R.string.dismiss).toUpperCase(), this);
        builder.setCancelListener(this);
        // The alert cannot be dismissed by back or an outside tap, only by its button. The dialog
        // is also kept in selectionManager.
        builder.setCancelable(false);

        this.selectionManager = builder.create();
        super.showDialog(selectionManager, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onCloseRequested() {
        // The event is posted before the activity is closed.
        EventDispatcher.getDefault().post(new Payload(233));
        closeActivity(null);
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        actionPanel.refresh();
    }

    @Override
    public void onToolFocusChanged(View view, boolean hasFocus) {
        // When a tool loses focus while the laser pointer is the active shape tool, the pointer is
        // cleared.
        if (hasFocus) {
            selectTool(view.getId());
        } else {
            PageFragment fragment = getPrimaryFragment2();
            if (fragment != null && fragment.getShapeTool() == ShapeTool.LaserPointer) {
                clearLaserPointer();
            }
        }
    }

    @Override
    public void onSignDocumentError(SignDocument document) {
        new AlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(R.string.sign_error_title)
                .setMessage(R.string.sign_error_message)
                .setPositiveButton(R.string.got_it, (dialog, which) -> onDialogCancel(dialog, which))
                .show();
    }

    @Override
    public void onReloadRequested() {
        presenter.reload();
    }

    @Override
    public void onClearSelection() {
        if (getPrimaryFragment2() != null) getPrimaryFragment2().clearSelection();
    }

    @Override
    public void onAddCommentAt(float x, float y) {
        // While annotating, a tap goes to the image page view, if there is one, and no comment
        // input is opened.
        if (actionPanel != null && actionPanel.isAnnotating()) {
            if (getPrimaryFragment2().getPageView() instanceof ImagePageView) {
                (((ImagePageView) getPrimaryFragment2().getPageView())).handleTap();
            }
            return;
        }

        // The binder id, page id and position are added only when there is a current binder.
        // Otherwise the tag stays empty.
        Bundle tag = new Bundle();
        Entity binder = currentBinder;
        if (binder != null) {
            tag.putString("binderId", binder.getObjectId());
            tag.putString("pageId", getCurrentEntity().getId());
            tag.putFloat("x", x);
            tag.putFloat("y", y);
        }
        if (commentInput != null && commentInputContainer != null) {
            commentInputContainer.setVisibility(View.VISIBLE);
            commentInput.requestFocus();
            // This Bundle is what onCommentPositionChanged later updates with new coordinates.
            commentInput.setTag(tag);
            UiUtils.showSoftKeyboard(t2(), commentInput);
        }
    }

    @Override
    public void onCameraMinimized(View view, int cameraFacing) {
        Log.i(TAG, "onCameraMinimized: facing={}", cameraFacing);

        // The full-screen camera is stopped before the floating camera starts with the same
        // facing.
        stopFullScreenCamera(true);
        startFloatingCamera(cameraFacing);
    }
}
