/*
 * Shows the meeting chat: a message list backed by LiveChatAdapter, a text input with a send
 * button, and an options panel for attaching files. The ChatView presenter is created in onCreate
 * and attached to this view in onViewCreated. It is detached in onDestroyView, then cleaned up and
 * set to null in onDestroy. SignFlowController runs the picking of images, videos and files, and
 * its callbacks turn each result into a FileInfo for presenter.attachFile. The presenter sends
 * list changes back through setListItems and the onElements methods, and a save-button tap goes
 * through a permission request to FileActionHelper.share.
 */
package meet.chat;

import app.page.BaseFragment;

import app.res.R;
import app.res.FeatureFlags;

import app.annotation.AnnotationStore;

import app.image.ImageProcessor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.util.Log;

import app.action2.SignFlowController;

import app.media2.FileActionHelper;
import app.media2.MessageUtils;
import app.media2.PostActivityUtil;

import java.util.List;

import app.model2.DocumentEntity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.ConnectionState;
import app.model2.ConnectionEvent;

import app.binder2.MepCoreManager;
import app.meet.MeetRoleChecker;

import app.file.FileInfo;

public class MeetChatFragment extends BaseFragment implements ShareView, View.OnClickListener, View.OnLongClickListener, SignFlowController.ResultListener,
        SignFlowController.CallbackListener, LiveChatAdapter.ItemActionListener {

    public interface ChatHost {}

    static final String TAG;
    static {
        TAG = "d";
    }

    private String getBinderId() {
        // Without arguments the binder id is an empty string, not null. onCreate reads it for both
        // the controller and the presenter.
        return getArguments() != null ? getArguments().getString("binder_id") : "";
    }
    
    /**
     * Package-private so FileResultListener can read it; it is null after onDestroy.
     */
    ChatView presenter;

    protected SignFlowController chatController;

    private LinearLayout optionsPanel;
    private EditText inputField;
    private ImageView attachIcon;
    private Button sendButton;
    private Button toggleButton;

    private LiveChatAdapter adapter;
    private ChatHost host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment serves as both the result listener and the callback listener for the
        // controller.
        chatController = new SignFlowController(this, permissionRequester, this, this, "MEET_CHAT", getBinderId());

        presenter = new SharePresenter();
        presenter.initialize(getBinderId());
    }
    
    /** The message list of the layout (android.R.id.list). */
    private ListView getListView() {
        // rootView is set in onCreateView, so this works only from onViewCreated onward.
        return rootView.findViewById(android.R.id.list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_meet_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDivider(null);
        adapter = new LiveChatAdapter(getContext(), this);
        getListView().setAdapter(adapter);
        // Long-pressing a row builds the copy menu through contextMenuListener.
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        optionsPanel = view.findViewById(R.id.chat_options_panel);

        toggleButton = view.findViewById(R.id.chat_options_toggle);
        boolean isChatEnabled = MepCoreManager.getInstance().getSessionManager().getConnectionManager().isChatEnabled();
        boolean isFullyAllowed = MeetRoleChecker.isFullyAllowed();
        // The options toggle shows only when the connection has chat enabled and the role check
        // fully allows it.
        toggleButton.setVisibility(isChatEnabled && isFullyAllowed ? View.VISIBLE : View.GONE);
        toggleButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.chat_send);
        sendButton.setOnClickListener(this);

        inputField = view.findViewById(R.id.chat_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed first; for example, three spaces leave the send button
                // disabled.
                boolean hasText = s != null && s.toString().trim().length() > 0;
                if(sendButton != null) {
                    sendButton.setEnabled(hasText && presenter.canSend());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Keyboard send actions go to onEditorAction, which sends like the button does.
        inputField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // The controller gets the any-file filter before the options panel is first opened.
        chatController.setFilter(createSearchOptions());

        if(presenter != null) {
            // Attached after the adapter exists, because the list updates this view receives go
            // straight to the adapter.
            presenter.attachView(this);
        }

        attachIcon = view.findViewById(R.id.chat_attach_icon);
        // setForceDarkAllowed exists only from API 29 (Q), hence the version check. In dark mode
        // the icon gets an explicit tint instead of automatic darkening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null && DialogUtils.isDarkMode(getContext())) {
            attachIcon.setForceDarkAllowed(false);
            attachIcon.setColorFilter(getResources().getColor(R.color.attach_icon_tint));
        }

        // Reads inputField, sendButton and toggleButton, so it must run after all three are found
        // above.
        updateInputState();
    }

    private void sendItem(FileItem file, int type) {
        // A new FileResultListener for each file routes that item's share results back to the
        // presenter, which is cast to AnnotationStore for this call.
        FileActionHelper.share(getActivity(), (AnnotationStore) presenter, file, new FileResultListener(this, file));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Soft keyboards may pass a null event. With a hardware key only the key-up sends, so one
        // press sends once.
        if (actionId == EditorInfo.IME_ACTION_SEND && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
            submitText(sendButton);
        }
        // Returning false leaves the editor's default handling in place.
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_send) {
            submitText(v);
        } else if (id == R.id.chat_options_toggle) {
            toggleOptions();
        }
    }

    private void toggleOptions() {
        // Flips the selection first, then applies it to the panel.
        toggleOptionsSelected();
        updateOptions();
    }

    private void updateOptions() {
        if (optionsPanel == null || toggleButton == null) {
            return;
        }
        // The keyboard is hidden in both branches before the panel changes.
        UiUtils.hideKeyboardFromView(inputField.getContext(), inputField);
        if (toggleButton.isSelected()) {
            inputField.requestFocus();
            optionsPanel.setVisibility(View.VISIBLE);
            // Opening the panel shows the attachment picker again with the any-file filter.
            refreshAttachments();
        } else {
            optionsPanel.setVisibility(View.GONE);
            if (chatController != null) {
                chatController.hide();
            }
        }
    }

    private void submitText(View view) {
        DialogUtils.hideKeyboard(view.getContext(), view);
        CharSequence text = inputField.getText();
        // Empty input sends nothing and is not cleared. Any other text is sent as typed, without
        // trimming, and the field is then emptied.
        if (text != null && text.length() != 0) {
            ChatView chat = presenter;
            if (chat != null) {
                chat.sendText(text.toString());;
            }
            inputField.setText("");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes long clicks so nothing else handles them.
        return true;
    }

    private void refreshAttachments() {
        if (chatController != null) {
            chatController.show(createSearchOptions());
        }
    }

    @Override
    public void onStateChanged(ConnectionState state, ConnectionEvent event) {}

    /** The file selector's filter for the chat: any type of file may be sent. */
    private Object createSearchOptions() {
        return "*/*";
    }

    public void refreshOptionsState() {
        // Closes an open options panel when sending is no longer allowed; a closed panel stays
        // closed.
        boolean canSend = presenter.canSend();
        if (toggleButton.isSelected() && !canSend) {
            toggleOptions();
        }
    }

    @Override
    public void onOptionsClosed() {
        // Keeps the toggle's selected state in step with the closed panel.
        toggleButton.setSelected(false);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void showError(int errorCode, String message) {

    }

    @Override
    public void setListItems(List<ChatMessage> items) {
        if (items != null && !items.isEmpty()) {
            // Adding with change notifications off and notifying once redraws the list a single
            // time for the whole batch. Null or empty lists change nothing.
            adapter.setNotifyOnChange(false);
            for (ChatMessage entity : items) {
                // Each ChatMessage is cast to DocumentEntity, the adapter's element type.
                adapter.add((DocumentEntity) entity);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onElementsAdded(List<ChatMessage> items) {
        if (adapter != null && items != null) {
            for (ChatMessage item: items) {
                adapter.add((DocumentEntity) item);
            }
        }
    }

    @Override
    public void onElementsUpdated(List<ChatMessage> items) {
        if (adapter != null) {
            // Only a redraw; the list argument is not read.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onElementsRemoved(List<ChatMessage> items) {
        if (adapter != null && items != null) {
            for (ChatMessage item : items) {
                adapter.remove((DocumentEntity) item);
            }
        }
    }

    @Override
    public void onVideoRecorded(ImageProcessor.PickedVideo video) {
        Log.i(TAG, "createVideoFile");
        // The video's uri is resolved through the hosting activity.
        FileInfo file = FileInfo.fromUri(getActivity(), video.uri);
        // The presenter is copied to a local before the null check, as in the other picker
        // callbacks.
        ChatView chat = presenter;
        if (chat != null) {
            chat.attachFile(file);
        }
    }

    @Override
    public void onImagesPicked(List<ImageProcessor.BitmapInfo> images) {
        Log.i(TAG, "createImageFiles");
        // Each picked image is attached separately from its file path.
        for (int i = 0; i < images.size(); i++) {
            ImageProcessor.BitmapInfo bitmapInfo = images.get(i);
            FileInfo file = FileInfo.fromPath(bitmapInfo.filePath);
            ChatView chat = presenter;
            if (chat != null) {
                chat.attachFile(file);
            }
        }
    }

    @Override
    public void onImageSaved(ImageProcessor.BitmapInfo bitmap, String filePath) {}

    @Override
    public void onFilesPicked(FolderItem folder, List<Uri> uris, boolean createCollection) {
        // Each picked uri becomes its own FileInfo; folder and createCollection are not used here.
        for (int i = 0; i < uris.size(); i++) {
            FileInfo file = FileInfo.fromUri(getActivity(), uris.get(i));
            ChatView chat = presenter;
            if (chat != null) {
                chat.attachFile(file);
            }
        }
    }

    @Override
    public void onFilesSelected(FolderItem folder, List<String> fileIds) {}

    @Override
    public void onFilesRejected(FolderItem folder, List<String> fileIds, boolean createCollection) {}

    @Override
    public void onPermissionResult(String permission, boolean granted) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chatController != null) {
            // Forwards picker results to the controller, which onDestroy releases and sets to
            // null.
            chatController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLinkOpened(String title, String content) {}

    @Override
    public void onBatchSelected(String title, List<FileItem> files) {}

    @Override
    public void onFileRenamed(String oldPath, String newPath) {}

    @Override
    public void setHostMode(boolean isHostMode) {
        if (adapter != null) {
            // Redrawing makes bindItemContent check the host roster again, and that check decides
            // whether save buttons show.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemAction(FileItem file) {
        // Null files and a detached activity are ignored.
        if (file == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // sendItem runs only from the permission callback, which passes it the request code.
        permissionRequester.requestPermission(activity, 20160, requestCode -> sendItem(file, requestCode));
    }

    @Override
    public void openShareUrl(String url, String folderId, FileItem file) {
        FileActionHelper.openFile(getActivity(), Uri.parse(url.toString()), folderId);
        // The download is logged after the file is opened.
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden while the activity is still reachable.
        DialogUtils.hideKeyboard(getActivity(), getView());

        if (presenter != null) {
            presenter.cleanup();
            // Setting the presenter to null makes FileResultListener and the picker callbacks drop
            // results that arrive later.
            presenter = null;
        }

        if(chatController != null) {
            chatController.release();
            chatController = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // This only detaches the view; the presenter lives on until onDestroy, across view
            // recreation.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    public void setHost(ChatHost host) {
        this.host = host;
    }

    public void updateInputState() {
        // When sending is not allowed, the input, send button and options toggle are all disabled.
        // Otherwise the send button also needs non-empty text, checked here without trimming.
        boolean canSend = presenter.canSend();
        inputField.setEnabled(canSend);
        sendButton.setEnabled(canSend && !TextUtils.isEmpty(inputField.getText()));
        toggleButton.setEnabled(canSend);
    }

    public void toggleOptionsSelected() {
        if (toggleButton != null) {
            // The toggle is null before onViewCreated, and then nothing changes.
            toggleButton.setSelected(!toggleButton.isSelected());
        }
    }

    @Override
    public void onOptionsOpened() {
        toggleButton.setSelected(true);
    }

    /**
     * Registered on the list in onViewCreated and run when a row is long-pressed.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            MeetChatFragment.super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            DocumentEntity entity = (DocumentEntity) getListView().getItemAtPosition(adapterContextMenuInfo.position);
            // Copy is offered only for text entities (type 1) and only when copying is not
            // disabled. The item gets id 1 and order Menu.NONE, which is 0.
            if (entity != null && entity.getType() == 1 && !FeatureFlags.isCopyDisabled()) {
                contextMenu.add(Menu.NONE, 1, Menu.NONE, R.string.copy);
                UiUtils.hideKeyboardFromView(getActivity(), inputField);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DocumentEntity entity = null;
        // A failed lookup is printed and treated as no entity.
        try {
            entity = (DocumentEntity) getListView().getItemAtPosition(itemInfo.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entity == null) {
            // Returning false lets other handlers process the item.
            return false;
        }
        // Order 0 matches the Menu.NONE order of the copy item added in contextMenuListener.
        if (item.getOrder() == 0) {

            // Passes the message text to MessageUtils, then confirms with the copied-to-clipboard
            // toast.
            MessageUtils.show(getContext(), entity.getText());
            UiUtils.showLongToastRes(getContext(), R.string.copied_to_clipboard);
        }
        return super.onContextItemSelected(item);
    }
}
