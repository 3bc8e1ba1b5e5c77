/*
 * Starts the system content picker from the host fragment for any number of files of any type,
 * then passes the returned uris to whichever listener pair the constructor set. One constructor
 * fills listener and callback, and the other fills resultListener, callbackListener and tag; each
 * leaves the other pair null, and every notification checks for null, so only the set pair is
 * told. show marks the panel shown and launches the picker. The host must route its
 * onActivityResult here, which hides the panel and then delivers the uris.
 */
package app.action2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.image.ImageProcessor;
import app.model2.DesktopFileInfo;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.RemoteDesktopItem;

/**
 * Attachment helper of a page: opens the file selector for the page's binder and hands the picked
 * files to the page's listener. A flow page passes a Listener and a Callback, the meet chat a
 * ResultListener and a CallbackListener. The selector is the system document picker; its result
 * comes back through the host fragment's onActivityResult.
 */
public class SignFlowController {
    /**
     * Ties the picker's result back to this controller; onActivityResult ignores every other
     * request code, so the host may pass all of its results through.
     */
    private static final int REQUEST_PICK_FILES = 20170;

    /** Receives the files picked for a flow page. */
    public interface Listener {
        void createWebNote(String title, String content);

        void createUrlFile(String title, String content);

        void createWhiteboardFile();

        void createImageFiles(List<ImageProcessor.BitmapInfo> images);

        void createVideoFile(ImageProcessor.PickedVideo video);

        void onCopyBinderFiles(String title, List<FileItem> items);

        void uploadFiles(FolderItem path, List<String> paths, boolean resized);

        void uploadUris(FolderItem path, List<Uri> uris, boolean resized);

        void uploadImages(FolderItem path, List<String> images);

        void createGeoLocation(ImageProcessor.BitmapInfo image, String title);

        void createRemoteDesktopFile(RemoteDesktopItem item, DesktopFileInfo info);
    }

    /** Told when a flow page's file selector opens and closes. */
    public interface Callback {
        void onFileSelectorShown();

        void onFileSelectorHidden();
    }

    /** Receives the files picked for the meet chat. */
    public interface ResultListener {
        void onVideoRecorded(ImageProcessor.PickedVideo video);

        void onImagesPicked(List<ImageProcessor.BitmapInfo> images);

        void onImageSaved(ImageProcessor.BitmapInfo bitmap, String filePath);

        void onFilesPicked(FolderItem folder, List<Uri> uris, boolean createCollection);

        void onFilesSelected(FolderItem folder, List<String> fileIds);

        void onFilesRejected(FolderItem folder, List<String> fileIds, boolean createCollection);

        void onPermissionResult(String permission, boolean granted);

        void onLinkOpened(String title, String content);

        void onBatchSelected(String title, List<FileItem> files);

        void onFileRenamed(String oldPath, String newPath);
    }

    /** Told when the meet chat's file selector opens and closes. */
    public interface CallbackListener {
        void onOptionsOpened();

        void onOptionsClosed();

        void onDismiss();

        void onStateChanged(app.model2.ConnectionState state, app.model2.ConnectionEvent event);
    }

    private final Fragment host;
    /** The host's permission helper, held for selectors that need a runtime permission. */
    private final Object permissionHelper;
    private final Listener listener;
    private final Callback callback;
    private final ResultListener resultListener;
    private final CallbackListener callbackListener;
    /**
     * Set only by the meet-chat constructor; null for a flow page.
     */
    private final String tag;
    private final String binderId;
    /**
     * Set by attach or showFileSelector and cleared by release; show itself does not read it.
     */
    private FragmentManager fragmentManager;
    /**
     * Kept so that showFileSelector can hand the last filter back to show.
     */
    private Object filter;
    /**
     * True from show until hidePanel, release or onViewCreated; the last two reset it without
     * firing any close callback.
     */
    private boolean panelShown;

    /**
     * Flow-page form: the meet-chat pair and tag stay null, so only listener and callback are
     * told.
     */
    public SignFlowController(Fragment host, Object permissionHelper, Listener listener, Callback callback, String binderId) {
        this.host = host;
        this.permissionHelper = permissionHelper;
        this.listener = listener;
        this.callback = callback;
        this.resultListener = null;
        this.callbackListener = null;
        this.tag = null;
        this.binderId = binderId;
    }

    /**
     * Meet-chat form: listener and callback stay null, so only resultListener and callbackListener
     * are told.
     */
    public SignFlowController(Fragment host, Object permissionHelper, ResultListener resultListener,
                              CallbackListener callbackListener, String tag, String binderId) {
        this.host = host;
        this.permissionHelper = permissionHelper;
        this.listener = null;
        this.callback = null;
        this.resultListener = resultListener;
        this.callbackListener = callbackListener;
        this.tag = tag;
        this.binderId = binderId;
    }

    public void attach(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void onViewCreated() {
        // Resets the flag without close callbacks, so a new view starts with the panel counted as
        // hidden.
        panelShown = false;
    }

    /** Keeps the selector's filter for the next show. */
    public void setFilter(Object filter) {
        this.filter = filter;
    }

    public void showFileSelector(FragmentManager fragmentManager) {
        attach(fragmentManager);
        // Reuses the filter stored by setFilter or by the last show.
        show(filter);
    }

    public void show(Object filter) {
        this.filter = filter;
        // A fragment not added to an activity cannot start one for a result; the filter is still
        // stored before this return.
        if (host == null || !host.isAdded()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The flag is set and the open callbacks fire before the picker launches, so a listener
        // sees the open before any result arrives.
        panelShown = true;
        if (callback != null) {
            callback.onFileSelectorShown();
        }
        if (callbackListener != null) {
            callbackListener.onOptionsOpened();
        }
        host.startActivityForResult(intent, REQUEST_PICK_FILES);
    }

    public boolean isPanelShown() {
        return panelShown;
    }

    public void hidePanel() {
        // This guard makes a second hide, or a refresh after a hide, fire the close callbacks only
        // once per show.
        if (!panelShown) {
            return;
        }
        panelShown = false;
        if (callback != null) {
            callback.onFileSelectorHidden();
        }
        if (callbackListener != null) {
            callbackListener.onOptionsClosed();
        }
    }

    public void hide() {
        hidePanel();
    }

    /**
     * Only closes the panel; nothing is reloaded.
     */
    public void refresh() {
        hidePanel();
    }

    /** Picked documents go to the listener as uris for the binder's root folder. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FILES) {
            return;
        }
        // Hiding comes before the result checks, so a cancelled pick still closes the panel and
        // fires the close callbacks.
        hidePanel();
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple pick fills ClipData and getData is then ignored; for example, three files
        // give a count of 3 and three uris. A single pick may set only getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // An OK result that carries neither ClipData nor data is dropped, so no listener gets an
        // empty list.
        if (uris.isEmpty()) {
            return;
        }
        // The folder is passed as null and the resize flag as false. Each constructor nulls one
        // pair, so at most one of these two calls runs.
        if (listener != null) {
            listener.uploadUris(null, uris, false);
        }
        if (resultListener != null) {
            resultListener.onFilesPicked(null, uris, false);
        }
    }

    /**
     * Clears the state without close callbacks; host and listeners are kept, so show can still run
     * afterwards.
     */
    public void release() {
        panelShown = false;
        fragmentManager = null;
    }
}
