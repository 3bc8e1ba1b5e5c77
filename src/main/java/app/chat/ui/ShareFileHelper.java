/*
 * Adds file-sharing actions to a host fragment. It shows a file selector dialog, maps the
 * selector's action codes to permission requests, and then starts the photo or video picker,
 * camera capture, document scanning or the system document picker. Results return three ways:
 * through onActivityResult, which the host must forward; through the registered activity-result
 * launcher; and through EventBus payloads. Each result is handed to the Callback. The constructor
 * registers with EventBus and with the fragment's result registry, so release() must be called to
 * unregister. Most steps first check that the fragment is still attached to an activity.
 */
package app.chat.ui;

import app.res.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import addfile.FileImportFragment;
import app.image.ImageProcessor;
import app.media2.CameraIntents;
import app.media2.FilePicker;
import app.media2.FragmentDialogs;
import app.media2.PhotoPicker;
import app.model.Payload;
import app.model2.FolderItem;
import app.page.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import contract.GetContentsContract;
import runtime.BinderSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareFileHelper {
    /**
     * Host fragment that launches every picker and camera activity; its activity also serves as
     * the context for permission requests.
     */
    private final Fragment fragment;
    /**
     * The selector dialog last found in or added to the fragment manager; showFileSelector and
     * restoreSelector look it up again under R.id.file_selector.
     */
    private FileImportFragment shareSelector;
    /**
     * Notified whenever the selector is shown or dismissed; may be null, so every use is checked.
     */
    private SelectorListener dismissListener;
    private String pickerTag;
    /**
     * Receives all results; release() sets it to null, after which late results are silently
     * dropped.
     */
    private Callback callback;
    /**
     * Built once by initSelectorListener in the constructor and passed to each newly created
     * selector, so its action codes drive the request methods below.
     */
    private FileImportFragment.FileSelectorListener selectorListener = null;
    /**
     * Takes each permission request together with the action to run, which accepts an int
     * argument.
     */
    private final BinderSource<BaseFragment> binderSource;
    /**
     * Created by registerFilePicker in the constructor; stays null only if registration never ran.
     */
    private ActivityResultLauncher<String[]> filePickerLauncher;

    /**
     * Starts the scanner with request code 140, the code onActivityResult checks for a scanned
     * file name; on devices older than Lollipop nothing happens.
     */
    private void launchDocScan(Context context, int permissionId) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            Intent intent = new Intent(context, DocScanActivity.class);
            fragment.startActivityForResult(intent, 140);
        }
    }

    /**
     * Marks the camera busy before starting capture with request code 3; onTakePhoto clears the
     * flag when the result is dispatched back.
     */
    private void takePhoto(int permissionId) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "takePhoto: original fragment is destroyed!!");
            return;
        }

        Log.d("SRShareFileHelper", "takePhoto()");

        DialogUtils.setCameraBusy(true, fragment.getActivity());
        CameraIntents.startPictureCapture(fragment, 3);
    }

    /**
     * Same pattern as takePhoto with request code 6; onTakeVideo clears the busy flag.
     */
    private void takeVideo(int permissionId) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "takeVideo: original fragment is destroyed!!");
            return;
        }

        Log.d("SRShareFileHelper", "takeVideo()");
        DialogUtils.setCameraBusy(true, fragment.getActivity());
        CameraIntents.startVideoCapture(fragment, 6);
    }


    /**
     * Only onUrisPicked and onVideoPicked must be implemented. The defaults chain onPhotosPicked
     * to onImagesPicked, onFolderItemsLoaded to onPathsPicked, and onScannedFilesAdded to
     * onPathsUploaded, so an implementer can override either level.
     */
    public interface Callback {

        default void onPhotosPicked(List<ImageProcessor.BitmapInfo> pics) {
            onImagesPicked(pics);
        }

        default void onImagesPicked(List<ImageProcessor.BitmapInfo> pics) {
        }

        default void onPickPhotosHelper() {
        }

        void onUrisPicked(FolderItem targetFolder, List<Uri> uriList, boolean cleanCache);

        default void onFolderItemsLoaded(FolderItem targetFolder, List<String> itemList) {
            onPathsPicked(targetFolder, itemList);
        }

        default void onPathsPicked(FolderItem targetFolder, List<String> itemList) {
        }

        void onVideoPicked(ImageProcessor.PickedVideo video);

        default void onScannedFilesAdded(FolderItem targetFolder, List<String> pathList, boolean cleanCache) {
            onPathsUploaded(targetFolder, pathList, cleanCache);
        }

        default void onPathsUploaded(FolderItem targetFolder, List<String> pathList, boolean cleanCache) {
        }
    }

    /**
     * By default, showing the selector hides the bottom bar and dismissing it shows the bar again;
     * both bar methods do nothing unless overridden.
     */
    public interface SelectorListener {

        default void onSelectorShown() {
            hideBottomBar();
        }

        default void onSelectorDismissed() {
            showBottomBar();
        }

        default void showBottomBar() {
        }

        default void hideBottomBar() {
        }
    }

    /**
     * The fields are assigned before registration, because registerFilePicker reads fragment and
     * later events use callback; registering with EventBus here means release() is required to
     * stop event delivery.
     */
    public ShareFileHelper(Fragment fragment, BinderSource<BaseFragment> binderSource, Callback callback, SelectorListener dismissCallback) {
        this.fragment = fragment;
        this.binderSource = binderSource;
        this.callback = callback;
        this.dismissListener = dismissCallback;
        EventBus.getDefault().register(this);
        registerFilePicker();
        initSelectorListener();
    }

    /**
     * True when there is no fragment or it is detached from its activity; guards every step that
     * needs fragment.getActivity().
     */
    private boolean isFragmentGone() {
        return fragment == null || fragment.getActivity() == null;
    }


    /**
     * Only a payload whose extras hold REQUEST_FROM equal to "MEET" counts; a payload without
     * extras returns false.
     */
    private boolean isFromMeet(Payload payload) {
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;

    }

    /**
     * Takes the raw list from the document picker and reports it with no target folder and
     * cleanCache false.
     */
    private void onFilesPicked(List uriList) {
        Log.d("SRShareFileHelper", "pick files ={}", uriList);
        if (callback != null) {
            callback.onUrisPicked(null, uriList, false);
        }
    }

    /**
     * Passed to PhotoPicker as its message handler, so picker and camera results re-enter here.
     */
    private void handleMessage(Message msg) {
        dispatchMessage(msg);
    }

    /**
     * Only messages with what 1012 and a non-null data bundle are handled. arg1 selects the
     * payload: 2 is a photo list, 4 a picked video, 5 a captured video, 1 a captured photo; any
     * other arg1 is ignored. msg.obj must hold the type that arg1 implies, or the cast fails.
     */
    private void dispatchMessage(Message msg) {
        if (msg.what == 1012 && msg.getData() != null) {
            if (msg.arg1 == 2) {
                List<ImageProcessor.BitmapInfo> fileList = (List<ImageProcessor.BitmapInfo>) msg.obj;
                onPickPhotos(fileList);
            } else if (msg.arg1 == 4) {//from picker
                ImageProcessor.PickedVideo fileList = (ImageProcessor.PickedVideo) msg.obj;
                onPickVideos(fileList);
            } else if (msg.arg1 == 5) {//from camera
                ImageProcessor.PickedVideo fileList = (ImageProcessor.PickedVideo) msg.obj;
                onTakeVideo(fileList);
            } else if (msg.arg1 == 1) {//from camera
                ImageProcessor.BitmapInfo fileList = (ImageProcessor.BitmapInfo) msg.obj;
                onTakePhoto(fileList);
            }
        }
    }

    /**
     * The busy flag is cleared before the null check, so the camera is released even when no video
     * came back.
     */
    private void onTakeVideo(ImageProcessor.PickedVideo video) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        DialogUtils.setCameraBusy(false, fragment.getActivity());
        if (video == null) {
            return;
        }

        if (callback != null) {
            callback.onVideoPicked(video);
        }
    }


    /**
     * Clears the busy flag even for a null photo, then wraps the single photo in a one-element
     * list to fit onPhotosPicked.
     */
    private void onTakePhoto(ImageProcessor.BitmapInfo pics) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        DialogUtils.setCameraBusy(false, fragment.getActivity());
        if (pics == null) {
            return;
        }

        if (callback != null) {
            callback.onPhotosPicked(Arrays.asList(pics));
        }
    }

    private void openLocalStorage(int permissionId) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (filePickerLauncher != null) {
            filePickerLauncher.launch(new String[]{"*/*"});
        }
    }


    /**
     * Starts the image picker with request code 12; its result returns through onActivityResult.
     */
    private void pickPhotos(int permissionId) {
        FilePicker.startImagePicker(fragment, 12, true);
    }

    /**
     * Starts the video picker with request code 5; the result returns through onActivityResult.
     */
    private void pickVideos(int permissionId) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "pickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d("SRShareFileHelper", "pickVideos()");
        FilePicker.startVideoPicker(fragment, 5, false);
    }

    /**
     * The host must forward its results here. Code 140 carries the scanned file's name in
     * "file_name": a null intent or an empty name reports nothing, otherwise the absolute path is
     * reported with cleanCache true. Every result, including 140, is then passed to PhotoPicker,
     * which calls back into handleMessage.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onActivityResult: original fragment is destroyed!!");
            return;
        }
        if (requestCode == 140) {//update doc scan file list
            String file = data == null ? null : data.getStringExtra("file_name");
            Log.d("SRShareFileHelper", "Doc Scan file created: " + file);
            if (!TextUtils.isEmpty(file) && callback != null) {
                File f = new File(file);
                callback.onScannedFilesAdded(null, Collections.singletonList(f.getAbsolutePath()), true);
            }
        }

        PhotoPicker.onActivityResult(fragment.getContext(), this::handleMessage, requestCode, resultCode, data);
    }

    /**
     * A null list is logged and dropped; an empty list is still forwarded.
     */
    private void onPickPhotos(List<ImageProcessor.BitmapInfo> pics) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d("SRShareFileHelper", "onPickPhotos()");

        if (pics == null) {
            Log.e("SRShareFileHelper", "Invalid parameters pics=" + pics);
            return;
        }
        if (callback != null) {
            callback.onPhotosPicked(pics);
        }
    }

    /**
     * Unlike onTakeVideo, there is no camera flag to clear, so a null video returns before the
     * lifecycle check.
     */
    private void onPickVideos(ImageProcessor.PickedVideo video) {
        if (video == null) {
            return;
        }
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("SRShareFileHelper", "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoPicked(video);
        }
    }

    public void setPickerTag(String type) {
        this.pickerTag = type;
    }

    /**
     * Works as a toggle. A visible selector is dismissed and the method returns. If none exists,
     * one is created with REQUEST_FROM and the binder id (when present) in its extras and added
     * under R.id.file_selector. An existing hidden selector is shown again. Both show paths then
     * notify onSelectorShown.
     */
    public void showFileSelector(FragmentManager fragmentManager, String binderId, String fromWhere) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "showFileSelector: original fragment is destroyed!!");
            return;
        }

        shareSelector = (FileImportFragment) FragmentDialogs.findFragment(fragmentManager, R.id.file_selector);
        if (shareSelector != null && shareSelector.isVisible()) {
            shareSelector.dismiss();
            if (dismissListener != null) {
                dismissListener.onSelectorDismissed();
            }
            return;
        }

        if (shareSelector == null) {
            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", fromWhere);
            if (!TextUtils.isEmpty(binderId)) {
                extras.putString("current_binder_id", binderId);
            }
            shareSelector = FileImportFragment.newInstance(selectorListener, binderId, false, extras);
            FragmentDialogs.addFragment(fragmentManager, shareSelector, null, R.id.file_selector);
        } else {
            shareSelector.show(fragmentManager, null);
        }

        if (dismissListener != null) {
            dismissListener.onSelectorShown();
        }
    }

    /**
     * Links shareSelector to a selector already held by the fragment manager and, when it is
     * added, re-applies the shown state through the listener; otherwise it does nothing.
     */
    public void restoreSelector(final FragmentManager fragmentManager) {
        shareSelector = (FileImportFragment) FragmentDialogs.findFragment(fragmentManager, R.id.file_selector);
        if (shareSelector == null || !shareSelector.isAdded()) {
            return;
        }

        if (dismissListener != null) {
            dismissListener.onSelectorShown();
        }
    }

    /**
     * Action codes map as follows: 40 opens local storage, 300 picks photos, 310 picks videos, 320
     * takes a photo, 330 takes a video and 11 scans a document. Unknown codes start nothing.
     */
    private void initSelectorListener() {
        selectorListener = new FileImportFragment.FileSelectorListener() {
            @Override
            public void onModuleChanged(String module, boolean enabled) {
            }


            @Override
            public void onItemClick(View.OnClickListener l, int what, View v, Bundle extras) {
                // action codes sent by the file selector
                switch (what) {
                    case 40:
                        requestLocalStorage();
                        break;
                    case 300:
                        requestPickPhotos();
                        break;
                    case 310:
                        requestPickVideos();
                        break;
                    case 320:
                        requestTakePhoto();
                        break;
                    case 330:
                        requestTakeVideo();
                        break;
                    case 11:
                        requestScanDoc();
                        break;
                }
                // Runs for every code, including unknown ones, so the selector closes once the
                // request is issued.
                dismissSelector();
            }
        };
    }

    /**
     * The activity is the permission context; a detached fragment returns silently. Each request
     * method uses its own request code, 20150 here, and passes the matching action to run.
     */
    private void requestLocalStorage() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        binderSource.requestPermission(context, 20150, this::openLocalStorage);
    }

    /**
     * Same pattern with code 20151, leading to pickPhotos.
     */
    private void requestPickPhotos() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        binderSource.requestPermission(context, 20151, this::pickPhotos);
    }

    /**
     * Same pattern with code 20152, leading to pickVideos.
     */
    private void requestPickVideos() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        binderSource.requestPermission(context, 20152, this::pickVideos);
    }

    private void requestScanDoc() {
        Log.d("SRShareFileHelper", "scanDoc()");
        Context context = fragment.getActivity();
        if (context == null) return;

        // Checked before asking for permission, so older devices get no permission prompt for a
        // scanner that could not start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        binderSource.requestPermission(context, 20290, (requestCode) -> {
            launchDocScan(context, requestCode);
        });
    }

    /**
     * Same pattern with code 20170, leading to takePhoto.
     */
    private void requestTakePhoto() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        binderSource.requestPermission(context, 20170, this::takePhoto);
    }

    /**
     * Same pattern with code 20171, leading to takeVideo.
     */
    private void requestTakeVideo() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        binderSource.requestPermission(context, 20171, this::takeVideo);
    }

    private void registerFilePicker() {
        // The contract's result is cast to a raw List and forwarded to onFilesPicked.
        filePickerLauncher = fragment.registerForActivityResult(new GetContentsContract(), uriList -> onFilesPicked((List) uriList));
    }

    /**
     * EventBus delivers on the posting thread by default. Only payloads with code 123 that come
     * from MEET are handled: the target is cast to FolderItem and the data to a list of paths,
     * then both go to onFolderItemsLoaded. All other payloads are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        if (payload.getCode() == 123) {
            if (isFromMeet(payload)) {
                FolderItem targetFolder = (FolderItem) payload.getTarget();
                List<String> itemList = (List<String>) payload.getData();

                if (callback != null) {
                    callback.onFolderItemsLoaded(targetFolder, itemList);
                }
            }
        }
    }

    /**
     * Clearing callback first means results that still arrive from pickers or events are dropped;
     * unregistering balances the registration made in the constructor.
     */
    public void release() {
        callback = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only a visible selector is dismissed and the listener notified; a hidden or absent selector
     * is left alone.
     */
    public void dismissSelector() {
        if (shareSelector != null && shareSelector.isVisible()) {
            shareSelector.dismiss();
            if (dismissListener != null) {
                dismissListener.onSelectorDismissed();
            }
        }
    }
}
