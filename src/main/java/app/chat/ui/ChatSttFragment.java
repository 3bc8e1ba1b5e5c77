/*
 * Runs a chat screen as the view for an SRCreatePresenterInterface presenter, with a message list,
 * a text input, speech-to-text controls and an inline panel for editing an existing comment.
 * onCreate builds the UserBinder from the arguments, the presenter, the file-share helper and the
 * chat controller. onViewCreated wires the activity-scoped speech view model, the toolbar and the
 * RecyclerView, binds views, and only then attaches the presenter, which pushes data back through
 * the show* callbacks. The field mode, read from the binder and changed by showErrorCode and
 * showLoading, decides the faded expired look, the status action label and whether the context
 * menu appears. The field selectedItem marks an edit in progress and is shared by the edit panel,
 * the mic button and the save handler.
 */
package app.chat.ui;

import app.page.PresenterFragment;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.ChatInputViewModel;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.chat.VoiceToTextViewModel;
import com.belrazo.binder.ui.chat.SttEditingDialog;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ScreenSize;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ChatPermissions;
import app.media2.CommentUtil;
import app.media2.FileUtil;
import app.conversation.MeetEditModel;
import app.media2.SnackbarUtils;

import app.binder2.MepCoreManager;

import app.chat3.ChatController;
import app.chat3.ChatImpl;

import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.Note;
import app.model2.UserBinder;

import permission.BinderSource;

import parcel.ParcelUtils;

import app.meet.MeetRoleChecker;

import app.controller.ChatHelper;

import app.dialog.AlertDialogBuilder;

import app.interactor.AppContext;

import app.image.ImageProcessor;

import resource.Resource;

import kotlin.Unit;

import java.util.List;

/**
 * Acts as the presenter's view, as the main input's TextWatcher, as the click handler for send,
 * attach, cancel and save, and as the receiver of ShareFileHelper picker results and ChatAdapter
 * events.
 */
public class ChatSttFragment extends PresenterFragment<SRCreatePresenterInterface>
        implements SRCreateView,
        TextWatcher,
        View.OnClickListener,
        ShareFileHelper.Callback,
        ShareFileHelper.SelectorListener,
        ChatAdapter.Listener {

    public static final String TAG = "N";

    /**
     * Created in onViewCreated, so it is null before that; every presenter callback checks it
     * before use.
     */
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set in onCreate from the "UserBinderVO" argument; onCreate reads its status and board id
     * straight away.
     */
    private UserBinder userBinder;

    private RelativeLayout inputBar;
    private EmojiconAutoMentionedTextView inputText;
    private MaterialButton sendButton;
    private Button sttButton;
    private View footerDivider;
    private MaterialButton micButton;
    private View overlayView;
    private LinearLayout bottomBar;
    private ShareFileHelper shareFileHelper;

    private VoiceToTextViewModel sttViewModel;
    private STTViewHelper sttHelper;

    private View rootView;
    private LinearLayout sttHintLayout;
    private LinearLayout sttEditLayout;
    private EmojiconAutoMentionedTextView sttEditText;
    private MaterialButton expandButton;
    private AppCompatTextView cancelText;
    private AppCompatTextView saveText;
    /**
     * Non-null only while the edit panel holds a feed; hideEditPanel clears it, shouldShowMic
     * hides the mic while it is set, and Save acts only when it is set.
     */
    private Feed selectedItem;
    /**
     * Built in onCreate around a ChatImpl for the same binder; onDestroy clears its state and
     * drops it.
     */
    private ChatController eventBus;
    /**
     * Status code from getAcdSrStatus; 30 and 40 give the expired look, 10 and 20 enable the
     * context menu and the "close" label, and 40 hides the status action.
     */
    private long mode;
    private TextView statusText;

    /**
     * The 20 ms post lets the adapter change finish on the main thread, so scrollToBottom sees the
     * new item count.
     */
    private void scheduleScrollToBottom() {
        new Handler().postDelayed(this::scrollToBottom, 20);
    }

    /**
     * Resets any running speech session first; selectedItem is stored even when title is null, but
     * the panel only opens for a non-null title.
     */
    private void startEditing(Feed item, Note title) {
        if (item == null || inputText == null) {
            return;
        }

        if (sttHelper != null) {
            sttHelper.reset();
        }

        selectedItem = item;

        if (title != null) {
            String text = CommentUtil.getTitle(title);

            if (sttHintLayout != null) {
                sttHintLayout.setVisibility(View.GONE);
            }

            sttEditLayout.setVisibility(View.VISIBLE);
            sttEditText.setText(text);
            // Puts the cursor after the loaded text, e.g. "hello" gives selection 5.
            sttEditText.setSelection(text.length());
            // Focus and keyboard wait 200 ms, so the edit panel has become visible before the
            // request.
            sttEditText.postDelayed(this::focusEditText, 200);
        }
    }

    /**
     * Acts only in STT_IDLE, where it asks for audio permission and hands over stopRecognition as
     * the follow-up; every other state is logged and ignored.
     */
    private void onSttIconClick(View v) {
        Log.d(TAG, "performSttIconClick: ");
        SttState state = sttViewModel.getSttState();
        switch (state) {
            case STT_IDLE:
                checkAudioPermission(this::stopRecognition);
                break;

            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
        }
    }

    /**
     * Gives the controller a new ChatHelper; onCreate calls this right after creating eventBus, so
     * the null check passes there.
     */
    private void subscribeToEvents() {

        final ChatHelper helper = new ChatHelper();

        if (eventBus != null) {
            eventBus.setChatHelper(helper);
        }
    }

    /**
     * Confirmation dialog; the negative button just dismisses, and the positive one passes the
     * same feed to deleteSelected.
     */
    private void showDeleteDialog(Feed item) {

        if (item == null) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (di, i) -> deleteSelected(item, di, i));

        builder.show();
    }

    /**
     * Clears the edit selection, swaps the edit panel back to the hint and hides the keyboard; it
     * needs an attached activity and a bound sttEditText.
     */
    private void hideEditPanel() {
        selectedItem = null;

        if (sttEditLayout != null) {
            sttEditLayout.setVisibility(View.GONE);
        }

        if (sttHintLayout != null) {
            sttHintLayout.setVisibility(View.VISIBLE);
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sttEditText.getWindowToken(), 0);
    }

    /**
     * Picks the text from mode, e.g. 40 gives R.string.status_closed and 30 gives
     * R.string.status_resolved.
     */
    private void updateStatusText(boolean expired) {

        if (statusText != null) {
            if (expired) {
                statusText.setVisibility(View.VISIBLE);
                int res = mode == 40
                        ? R.string.status_closed
                        : R.string.status_resolved;
                statusText.setText(res);
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Modes 30 and 40 count as expired: the list fades to 0.5 alpha, the input bar goes away and
     * the overlay appears; bindViews and showErrorCode both call this.
     */
    private void updateViewState() {

        boolean expired = mode == 40 || mode == 30;

        if (recyclerView != null) {
            recyclerView.setAlpha(expired ? 0.5F : 1.0F);
        }

        if (inputBar != null) {
            inputBar.setVisibility(expired ? View.GONE : View.VISIBLE);
        }

        if (overlayView != null) {
            overlayView.setVisibility(expired ? View.VISIBLE : View.GONE);
        }

        updateStatusText(expired);
    }

    /**
     * Re-evaluated after each text change, so the mic appears only while the input is empty.
     */
    private void updateMicButton() {

        if (micButton != null) {
            micButton.setVisibility(shouldShowMic() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fires the permission request with code 20190 and returns at once with the current
     * RECORD_AUDIO check, so the Runnable runs later through the callback; returns false with no
     * activity.
     */
    private boolean checkAudioPermission(Runnable onSuccess) {

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return false;
        }

        BinderSource.PermissionCallback callback = (status) ->
                runPermissionCallback(onSuccess, status);

        permissionRequester.request(activity, 20190, callback);

        return BinderSource.checkPermission(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Shows the expand button from four lines on, e.g. three lines hide it and four show it.
     */
    private void updateExpandButton() {

        if (inputText.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled for any non-empty text, whitespace included; onClick later drops whitespace-only
     * messages.
     */
    private void updateSendButton() {
        final boolean isBlank = !TextUtils.isEmpty(inputText.getText());

        if (sendButton != null) {
            sendButton.setEnabled(isBlank);
        }
    }

    /**
     * The status value is not inspected; the Runnable runs whenever it is non-null.
     */
    private static void runPermissionCallback(Runnable task, int status) {
        if (task != null) {
            task.run();
        }
    }

    /**
     * The mic needs role eligibility, no edit in progress, and an empty or absent input.
     */
    private boolean shouldShowMic() {

        return MeetRoleChecker.isEligible()
                && selectedItem == null
                && (inputText == null || TextUtils.isEmpty(inputText.getText()));
    }

    /**
     * Navigates only for a BinderPage or FileItem; any other entity type, or a null feed or
     * entity, does nothing.
     */
    private void openMedia(Feed feed, Entity entity) {
        if (feed != null && entity != null) {
            if (entity instanceof BinderPage || entity instanceof FileItem) {
                Navigator.navigateToPageViewSimple(getActivity(), feed.getUserRef(), entity);
            }
        }
    }

    private void refreshExpandButton() {
        updateExpandButton();
    }

    /**
     * Returns null because the callback type needs a Unit value.
     */
    private Unit setInputText(final CharSequence s) {

        // Called back by ChatInputViewModel with the dialog's text; setText also fires this
        // fragment's TextWatcher, updating the buttons.
        inputText.setText(s);

        return null;
    }

    /**
     * Reads the selection start from the dialog's text and applies it to the input, e.g. a cursor
     * at 3 becomes position 3 here.
     */
    private Unit setInputSelection(final CharSequence s) {

        int cursorPos = Selection.getSelectionStart(s);
        Selection.setSelection(inputText.getText(), cursorPos);

        return null;
    }

    /**
     * The event string is ignored; the send goes through the same onClick path as a tap, including
     * the empty check.
     */
    private Unit clickSend(final String event) {
        sendButton.performClick();
        return null;
    }

    /**
     * Copies the draft into the activity-scoped ChatInputViewModel and registers the callbacks
     * before showing the dialog, so the dialog starts from the current text and cursor position
     * and can write both back.
     */
    private void openTextEditor(View v) {
        ChatInputViewModel inputVM = new ViewModelProvider(requireActivity()).get(ChatInputViewModel.class);

        inputVM.setDraftText(this.inputText.getText().toString());

        inputVM.setOnInputChanged(this::setInputText);
        inputVM.setOnSubmitted(this::setInputSelection);
        inputVM.setOnNameChanged(this::clickSend);

        final String title = this.getString(R.string.edit_message);
        final int cursorPos = Selection.getSelectionStart(this.inputText.getText());

        SttEditingDialog.Companion
                .show(getParentFragmentManager(), title, cursorPos);
    }

    /**
     * Must run after sttViewModel is set, because STTViewHelper is built with it; the closing
     * updates then sync the views with mode and the current text.
     */
    private void bindViews(View view) {

        this.rootView = view.findViewById(R.id.root_view);
        sttHelper = new STTViewHelper(requireContext(), view, sttViewModel, getViewLifecycleOwner());

        sttButton = view.findViewById(R.id.btn_stt);
        sttButton.setOnClickListener(this::onSttButtonClick);
        // The speech button only appears once the account is ready; onTextChanged applies the same
        // rule.
        sttButton.setVisibility(BinderUtil.isAccountReady() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.layout_extra).setVisibility(View.GONE);

        bottomBar = view.findViewById(R.id.bottom_bar);
        sttHintLayout = view.findViewById(R.id.layout_stt_hint);

        inputText = view.findViewById(R.id.et_input);

        // The text input stays hidden while the core notification manager reports disabled.
        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            inputText.setVisibility(View.GONE);
        }

        // The fragment itself watches the input; onTextChanged drives the mic, send and speech
        // buttons.
        inputText.addTextChangedListener(this);

        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(this);

        footerDivider = view.findViewById(R.id.footer_divider);

        micButton = view.findViewById(R.id.btn_attach);
        micButton.setOnClickListener(this);

        sttEditLayout = view.findViewById(R.id.layout_stt_edit);
        sttEditText = view.findViewById(R.id.et_stt_edit);

        // Save is enabled only for text with non-whitespace content, e.g. "  " disables it and "
        // a" enables it.
        sttEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (saveText != null) {
                    saveText.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
            }
        });

        expandButton = view.findViewById(R.id.btn_expand);
        expandButton.setOnClickListener(this::openTextEditor);

        cancelText = view.findViewById(R.id.tv_cancel);
        saveText = view.findViewById(R.id.tv_save);

        saveText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        statusText = view.findViewById(R.id.tv_status);
        inputBar = view.findViewById(R.id.input_bar);
        overlayView = view.findViewById(R.id.overlay);

        // Initial sync of expired state, mic and send, since no text change has fired yet.
        updateViewState();
        updateMicButton();
        updateSendButton();
    }

    private void onSttButtonClick(View v) {
        onSttIconClick(v);
    }

    private void stopRecognition() {

        sttHelper.stop();
    }

    /**
     * The dialog and button index are unused; the feed goes to presenter.showResource.
     */
    private void deleteSelected(Feed feed, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.showResource(feed);
        }
    }

    @Override
    public void showErrorCode(int code) {
        // Stores the code as mode, invalidates the options menu so its label is rebuilt, then
        // refreshes the expired views.
        mode = code;
        this.getActivity().invalidateOptionsMenu();
        this.updateViewState();
    }

    @Override
    public void showLoading() {
        // Only mode and a snackbar change here; views and menu read the new mode on their next
        // refresh.
        this.mode = 40;
        if (rootView != null) {
            SnackbarUtils.showSnackbarFromResId(rootView, R.string.closed_notice, Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showEmptyState() {
        this.getActivity().finish();
    }

    /** The binder is gone, so the screen closes as it does for an empty state. */
    @Override
    public void showBinderDeleted() {
        this.getActivity().finish();
    }

    @Override
    public void onImagesPicked(List<ImageProcessor.BitmapInfo> bitmaps) {
        // One bitmap goes to addAttachment; any other count, an empty list included, goes to
        // addAttachments.
        if (bitmaps.size() == 1) {
            ImageProcessor.BitmapInfo uri = (ImageProcessor.BitmapInfo) bitmaps.get(0);
            if (presenter != null) {
                ((SRCreatePresenterInterface) presenter).addAttachment(uri, null);
            }
        } else {
            if (presenter != null) {
                ((SRCreatePresenterInterface) presenter).addAttachments(bitmaps, null);
            }
        }
    }

    @Override
    public void onPickPhotosHelper() {
    }

    @Override
    public void showSubFiles(List<FileItem> fileList) {

        ChatAdapter adapter = this.adapter;

        if (adapter != null) {
            // A null list counts as zero files.
            adapter.setFileCount(fileList == null ? 0 : fileList.size());
        }
    }

    @Override
    public void showChannels(List<Feed> channels) {
        ChatAdapter ad = adapter;

        if (ad != null) {
            ad.setFeeds(channels);
            ad.notifyDataSetChanged();
        }

        scheduleScrollToBottom();
    }

    /**
     * Looks for a page in order: the page comment, then a CommentPositionBinder on the flow, then
     * the first page; with no first page it opens the feed's file instead.
     */
    @Override
    public void openFeedMedia(Feed item) {

        if (item == null) {
            return;
        }

        BinderPage page = resolveMediaItem(item);

        if (page == null) {
            page = resolveMediaItemFromLink(item);
        }

        if (page == null) {
            page = item.getFirstPage();

            if (page == null) {
                openMedia(item, item.getFile());
                return;
            }

            // A non-null page list replaces the first page, e.g. [deleted, live] opens the live
            // page, [deleted, deleted] opens the last one, and an empty list keeps the first page.
            List<BinderPage> pageList = item.getPages();

            if (pageList != null) {
                // Ends on the first page that is not deleted, or on the last one.
                for (int i = 0; i < pageList.size(); ++i) {
                    page = pageList.get(i);

                    if (page != null && !page.isDeleted()) {
                        break;
                    }
                }
            }
        }

        openMedia(item, page);
    }

    @Override
    public void onUrisPicked(FolderItem folder, List<Uri> fileList, boolean isImage) {
        if (presenter != null) {
            ((SRCreatePresenterInterface) presenter).uploadUris(folder, fileList);
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.PickedVideo uri) {
        if (presenter != null) {
            ((SRCreatePresenterInterface) presenter).addLinkedItem(uri, null);
        }
    }

    @Override
    public void onPathsPicked(FolderItem folder, List<String> filePaths) {
        if (presenter != null) {
            ((SRCreatePresenterInterface) presenter).uploadFilePaths(folder, filePaths);
        }
    }

    /**
     * Handled the same way as onPathsPicked; isImage is not used.
     */
    @Override
    public void onPathsUploaded(FolderItem folder, List<String> pathList, boolean isImage) {
        if (presenter != null) {
            ((SRCreatePresenterInterface) presenter).uploadFilePaths(folder, pathList);
        }
    }

    /**
     * Takes the page only when the flow's base object is a CommentPositionBinder; otherwise null,
     * so openFeedMedia moves on.
     */
    private BinderPage resolveMediaItemFromLink(Feed item) {

        if (item.getFlow() != null
                && item.getFlow().getBaseObject() != null
                && item.getFlow().getBaseObject() instanceof CommentPositionBinder) {
            CommentPositionBinder pageComment = (CommentPositionBinder) item.getFlow().getBaseObject();
            return pageComment.getPage();
        }

        return null;
    }

    private BinderPage resolveMediaItem(Feed item) {

        if (item.getPageComment() != null) {
            return item.getPageComment().getPage();
        }

        return null;
    }

    @Override
    public void showMembers(List<Feed> memberList) {
        // The member list is not read; the adapter is only redrawn.
        RecyclerView.Adapter adapter = this.adapter;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAddedItems(List<Feed> items) {
        if (this.adapter != null) {
            this.adapter.addFeeds(items);
            this.adapter.notifyDataSetChanged();
        }

        this.scheduleScrollToBottom();
    }

    /**
     * Unlike additions, removals do not scroll to the bottom.
     */
    @Override
    public void showRemovedItems(List<Feed> items) {
        if (this.adapter != null) {
            this.adapter.removeFeeds(items);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSelectedChannels(List<Feed> channels) {
        if (this.adapter != null) {
            this.adapter.setSelectedFeeds(channels);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showPermissionDenied() {
        (new AlertDialogBuilder(this.requireActivity()))
                .setMessage(R.string.permission_denied)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Files over the size limit: the same notice as showAccessDenied. */
    @Override
    public void showWarning() {
        showAccessDenied();
    }

    /**
     * Shows the upload size limit from the role's upload config as a formatted size inside the
     * file_size_limit message.
     */
    @Override
    public void showAccessDenied() {
        long sizeLimit = MeetRoleChecker
                .getUploadConfig()
                .getMaxFileSize();

        String size = FileUtil.formatFileSize(sizeLimit);
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setMessage(getString(R.string.file_size_limit, size))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showBottomBar() {
        if (this.bottomBar != null) {
            this.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideBottomBar() {
        if (this.bottomBar != null) {
            this.bottomBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; Save needs an edit in progress, otherwise the click does nothing.
        if (v.getId() == R.id.btn_send) {
            final String message = inputText.getText().toString();

            // Whitespace-only input is dropped, while non-blank text is sent untrimmed and the
            // field is cleared afterward.
            if (TextUtils.isEmpty(message.trim())) {
                return;
            }

            presenter.showMessage(message);

            if (inputText != null) {
                inputText.setText("");
            }
        } else if (v.getId() == R.id.btn_attach) {
            // The keyboard is hidden first, then the selector opens for this binder's board with
            // the "SR" tag.
            UiUtils.hideKeyboard(getActivity());
            shareFileHelper.showFileSelector(getChildFragmentManager(), userBinder.getBoardId(), "SR");
        } else if (v.getId() == R.id.tv_cancel) {
            hideEditPanel();
        } else if (v.getId() == R.id.tv_save && selectedItem != null) {

            // Compares the trimmed edit with the original title, e.g. original "hi" and edit "hi
            // " match, so no update is sent; a changed text is sent untrimmed.
            String originText = CommentUtil.getTitle(selectedItem.getBoardComment());
            String editText = sttEditText.getText().toString().trim();

            if (!originText.equals(editText)) {
                presenter.showFileResult(selectedItem, sttEditText.getText().toString());
            }

            hideEditPanel();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Posted so the line count is read after the new text has been laid out.
        inputText.post(this::refreshExpandButton);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Passes the text to the speech view model's setAudioPath, then re-evaluates the mic, send and
     * speech buttons.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        VoiceToTextViewModel sttModel = sttViewModel;

        if (sttModel != null) {
            sttModel.setAudioPath(s.toString());
        }

        updateMicButton();
        updateSendButton();

        Button sttBtn = sttButton;

        if (sttButton != null) {
            // The speech button shows only for empty input with the account ready, the same rule
            // bindViews uses.
            sttBtn.setVisibility(TextUtils.isEmpty(s) && BinderUtil.isAccountReady()
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Runs when the close confirmation is accepted: it hides the keyboard, dismisses any file
     * selector and asks the presenter for code 40.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        UiUtils.hideKeyboard(this.getActivity());
        this.shareFileHelper.dismissSelector();
        this.presenter.showErrorCode(40);
    }

    /**
     * Only COMPLETED is handled: the keyboard is hidden, the recognized text replaces the input,
     * and focus comes back 100 ms later with the cursor at the end.
     */
    private void onSttStateChanged(Resource<?> res) {

        if (res == null) {
            return;
        }

        switch (res.getStatus()) {

            case COMPLETED:
                final EmojiconAutoMentionedTextView view = inputText;

                if (view != null) {
                    DialogUtils.hideKeyboard(view);
                    view.setText((CharSequence) res.getData());
                    view.postDelayed(this::focusInputText, 100);
                }

                break;

            default:
                Log.w(TAG, "onViewCreated: state ignored!");
        }
    }

    /**
     * The action view button takes the clicks from the menu item, so they are forwarded to
     * onOptionsItemSelected.
     */
    private void onMenuItemClicked(final MenuItem item, View v) {
        this.onOptionsItemSelected(item);
    }

    /**
     * Ids 101 and 102 are the Edit and Delete items added in onCreateContextMenu; with no selected
     * feed, handling falls back to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Feed feed = adapter.getSelectedItem();

        if (feed == null) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case 101:
                startEditing(feed, feed.getBoardComment());

                return true;

            case 102:
                showDeleteDialog(feed);

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The "UserBinderVO" argument must be present, since userBinder is used without a check right
     * after; the presenter is initialized before the share helper and controller that use the same
     * binder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));

        if (binderVO != null) {
            userBinder = binderVO.toUserBinder();
        }

        mode = userBinder.getAcdSrStatus();

        presenter = new FeedPresenter();
        presenter.initialize(userBinder);

        shareFileHelper = new ShareFileHelper(this, permissionRequester, this, this);
        shareFileHelper.setPickerTag(userBinder.getBoardId());

        eventBus = new ChatController(new ChatImpl(userBinder));

        subscribeToEvents();
    }

    /**
     * Items are offered only in modes 10 and 20 and only with notifications enabled; Edit needs
     * the expiry window from getEarliestExpiryIfEnabled, canEdit and an active permission, while
     * Delete uses getEarliestExpiry, canDelete and canShowFiles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return;
        }

        if (mode == 20 || mode == 10) {
            Feed selectedItem = adapter.getSelectedItem();

            if (selectedItem == null) {
                return;
            }

            ChatPermissions perm = new ChatPermissions(selectedItem.getUserRef(), false);
            long earliestExpiry = BinderUtil.getEarliestExpiryIfEnabled(null);
            boolean isValid = MeetEditModel.isExpiryValid(selectedItem, earliestExpiry);
            earliestExpiry = BinderUtil.getEarliestExpiry(null);
            boolean isValidDelete = MeetEditModel.isExpiryValid(selectedItem, earliestExpiry);

            if (isValid && MeetEditModel.canEdit(selectedItem) && perm.isActive()) {
                menu.add(1, 101, 0, this.getString(R.string.edit));
            }

            if (isValidDelete && MeetEditModel.canDelete(selectedItem) && perm.canShowFiles()) {
                menu.add(1, 102, 0, this.getString(R.string.delete));
            }
        }
    }

    /**
     * The label is "close" for modes 10 and 20 and "reopen" otherwise, and the action is hidden in
     * mode 40, e.g. mode 30 shows a visible "reopen".
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_chat_stt, menu);

        final MenuItem item = menu.findItem(R.id.action_status);

        MenuButton button = new MenuButton(this.requireContext());

        if (mode == 20 || mode == 10) {
            button.setText(this.getString(R.string.close));
        } else {
            button.setText(this.getString(R.string.reopen));
        }

        button.setOnClickListener((v) -> onMenuItemClicked(item, v));
        item.setActionView(button);
        item.setVisible(mode != 40);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_chat_stt, container, false);
        return this.rootView;
    }

    /**
     * Clears the controller, detaches the view from the presenter and releases the share helper
     * before the framework teardown.
     */
    @Override
    public void onDestroy() {
        if (eventBus != null) {
            eventBus.clearState();
            eventBus = null;
        }

        if (presenter != null) {
            ((SRCreatePresenterInterface) presenter).detachView();
        }

        if (shareFileHelper != null) {
            shareFileHelper.release();
        }

        super.onDestroy();
    }

    /**
     * Non-OK results are dropped before the share helper sees them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (shareFileHelper != null) {
            shareFileHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * In mode 30 the status action asks the presenter for code 10 directly; in any other mode it
     * first asks for confirmation, which ends in onDeleteConfirmed. The super result is returned
     * in each case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            this.getActivity().finish();
        } else if (itemId == R.id.action_status) {
            if (presenter != null) {
                if (mode == 30) {
                    ((SRCreatePresenterInterface) presenter).showErrorCode(10);
                } else {
                    (new AlertDialogBuilder(this.getContext()))
                            .setTitle(AppContext.getResourceString(R.string.close_title))
                            .setMessage(AppContext.getResourceString(R.string.close_message))
                            .setNegativeButton(AppContext.getResourceString(R.string.cancel), null)
                            .setPositiveButton(AppContext.getResourceString(R.string.close), (dialog, which) ->
                                    onDeleteConfirmed(dialog, which)).show();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showError(int code, String msg) {
        DialogUtils.showError(this.getContext(), code, msg);
    }

    /**
     * Order matters: the view model must exist before bindViews builds STTViewHelper, and the
     * presenter is attached only after views are bound, so its first callbacks find them.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Activity-scoped, so STTViewHelper and this fragment share one speech state.
        sttViewModel = new ViewModelProvider(requireActivity())
                .get(VoiceToTextViewModel.class);

        sttViewModel.getTextResult().observe(getViewLifecycleOwner(),
                (res) -> onSttStateChanged(res));

        sttViewModel.getSttStateLiveData().observe(getViewLifecycleOwner(),
                (state) -> onSttStatus(state));

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }

        this.recyclerView = v.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());

        // Stacking from the end keeps a short list pinned to the bottom, like a chat.
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(true);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView.setLayoutManager(layoutManager);

        this.adapter = new ChatAdapter();
        this.adapter.setUserBinder(this.userBinder);
        this.adapter.setBadgeColor(this.getBadgeColor());
        this.adapter.setChannelSequence(this.getChannelSequence());
        this.adapter.setListener(this);
        this.recyclerView.setAdapter(this.adapter);
        // Long presses on the list build the context menu in onCreateContextMenu.
        this.recyclerView.setOnCreateContextMenuListener(this);

        bindViews(v);

        ((SRCreatePresenterInterface) this.presenter).attachView(this);

        if (this.shareFileHelper != null) {
            this.shareFileHelper.restoreSelector(this.getChildFragmentManager());
        }
    }

    /**
     * Falls back to the first entry of ScreenSize.badgeColors when the argument is missing.
     */
    private String getBadgeColor() {
        return super.getArguments().getString("type_badge_color", ScreenSize.badgeColors[0]);
    }

    /**
     * Falls back to 0 when the argument is missing.
     */
    private long getChannelSequence() {
        return super.getArguments().getLong("type_channel_sequence", 0L);
    }

    /**
     * Going idle closes any edit panel, which also clears selectedItem, and hides the keyboard.
     */
    private void handleSttIdle() {

        Log.d(TAG, "handleSttIdle: ");

        hideEditPanel();

        DialogUtils.hideKeyboard(this.inputText);
    }

    /**
     * Listening hides the hint and brings up the keyboard on the main input.
     */
    private void handleSttListening() {

        Log.d(TAG, "handleSttListening: ");

        View view = sttHintLayout;

        if (view != null) {
            view.setVisibility(View.GONE);
        }

        DialogUtils.showKeyboard(this.inputText);
    }

    private void handleSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    /**
     * Maps the LiveData speech state to its handler; any other state is only logged.
     */
    private void onSttStatus(SttState state) {

        switch (state) {
            case STT_LISTENING:
                handleSttListening();
                break;

            case STT_IDLE:
                handleSttIdle();
                break;

            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;

            default:
                Log.d(TAG, "onViewCreated: {} ignored!", state);
        }
    }

    private void focusEditText() {

        sttEditText.requestFocus();
        UiUtils.showKeyboard(sttEditText.getContext(), sttEditText);
    }

    /**
     * Places the cursor after the text, e.g. 12 characters give position 12, before focusing and
     * showing the keyboard.
     */
    private void focusInputText() {

        inputText.setSelection(inputText.getText().length());
        inputText.requestFocus();
        UiUtils.showKeyboard(this.requireActivity(), this.inputText);
    }

    /**
     * Scrolls only with more than one item, e.g. 5 items scroll to position 4, and a single item
     * leaves the list as it is.
     */
    private void scrollToBottom() {
        ChatAdapter ad = adapter;

        if (ad != null && ad.getItemCount() > 1) {

            RecyclerView rv = this.recyclerView;

            if (rv != null) {
                rv.scrollToPosition(ad.getItemCount() - 1);
            }
        }
    }
}
