/*
 * Connects a host fragment to the live meet's share menu and turns each chosen action into a
 * Listener callback. createFileImportFragment builds or reuses a FileImportFragment dialog, and
 * its item clicks map type numbers to flows: web notes, web clips, location, camera, pickers,
 * binder-page import and ending the meet. Device-facing flows first go through
 * BinderSource.request with a fixed number, and its callback starts the picker, camera or screen.
 * Results come back three ways: handleActivityResult (forwarded by the host and also called by
 * PlaceCallback), the document launcher registered in the constructor, and EventBus Payload
 * events. The constructor registers with EventBus and the launcher, so it must run while the
 * fragment can still register for results. release undoes the EventBus registration and drops the
 * fragment, after which every method guarded by isFragmentGone only logs and returns.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;
import com.belrazo.binder.ui.common.BinderDetail;

import app.page.BaseView;

import app.res.R;

import app.model.Payload;

import app.image.ImageProcessor;

import app.media2.CameraIntents;
import app.media2.FilePicker;
import app.media2.PagePreviewHelper;
import app.media2.PhotoPicker;
import app.filepath.FilePathUtils;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.meet3.MeetParticipant;
import app.meet3.MeetSession;

import app.annotation.FileEntry;

import app.binder.SelectBinderFragment;

import addfile.ActionDetailFragment;
import addfile.FileImportFragment;

import app.meet3.MeetListeners;

import app.core.ValueCache;

import app.track.MeetActions;

import contract.GetContentsContract;

import app.location.LocationFragment;

import runtime.BinderSource;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WebNoteFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareFileHelper {

    private static final String TAG = "ShareFileHelper";
    /**
     * Each bind method hands this helper a fixed request number and a lambda; the lambda takes a
     * request code and runs the matching open, pick or take method.
     */
    private final BinderSource requestHelper;
    /**
     * Package-private so PlaceCallback can check whether it is a BaseView; release sets it to
     * null, which isFragmentGone then reports as gone.
     */
    Fragment fragment;
    /**
     * Receives every outcome of the share flows; it becomes null after release, so each call to it
     * is guarded.
     */
    private Listener listener;
    /**
     * Built by createFileImportFragment; showFileSelector shows nothing while it is still null.
     */
    private FileImportFragment fileImportFragment;
    private ActivityResultLauncher<String[]> fileLauncher;

    /**
     * Registration happens right here, and the only unregister is in release, so every instance
     * that is created must later be released.
     */
    public ShareFileHelper(Fragment fragment, BinderSource requestHelper, Listener listener) {
        this.fragment = fragment;
        this.requestHelper = requestHelper;
        registerFileLauncher();
        this.listener = listener;
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * Gone means either release has cleared the fragment or the fragment is no longer attached to
     * an activity.
     */
    private boolean isFragmentGone() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * Only payloads whose extras carry REQUEST_FROM "MEET" count. That is the marker
     * createFileImportFragment puts in the dialog arguments. Payloads without extras give false.
     */
    private boolean isFromMeet(Payload payload) {
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * With no current binder detail it returns before showing progress, so no indicator is left on
     * screen. Otherwise the progress shown here is hidden by PlaceCallback on either outcome, and
     * a success re-enters handleActivityResult with request code 10.
     */
    private void requestLocation(final Context context, int requestCode) {
        final BinderDetail binderDetail = AppContext.getInstance().getBinderDetail();
        if (null == binderDetail) {
            return;
        }

        if (fragment instanceof BaseView) {
            BaseView baseView = (BaseView) fragment;
            baseView.showProgress();
        }

        binderDetail.getPlaceProvider().requestPlace(context, new PlaceCallback(this));
    }

    private void pickFiles(int requestCode) {
        // Starts the image picker with the fixed number 12 and the flag true, whatever request
        // code was passed in.
        FilePicker.startImagePicker(fragment, 12, true);
    }

    /**
     * The list comes untyped from the GetContentsContract launcher. Each element is cast to Uri
     * and reported one at a time, in list order, so an empty list produces no callbacks.
     */
    private void onFilesPicked(List pickedFiles) {
        for (int i = 0; i < pickedFiles.size(); i ++) {
            Uri uri = (Uri) pickedFiles.get(i);
            Log.d(TAG, "pick file, uri=" + uri);
            if (listener != null) {
                listener.onFileUriPicked(uri);
            }
        }
    }

    /**
     * Passed to PhotoPicker.onActivityResult as the message handler. Only messages with what 1012
     * and a non-null data bundle are dispatched, by arg1: 2 is a list of picked photos, 1 and 6 a
     * taken photo, 4 a picked video, 5 a taken video, and 8 a geo location. Any other arg1 is
     * ignored.
     */
    private void handleResult(Message msg) {
        if (msg.what == 1012 && msg.getData() != null) {
            switch (msg.arg1) {
                case 2:
                    onPickPhotos((List<ImageProcessor.BitmapInfo>) msg.obj);
                    break;
                case 1:
                case 6:
                    onTakePhoto((ImageProcessor.BitmapInfo) msg.obj);
                    break;
                case 4:
                    onPickVideos((ImageProcessor.PickedVideo) msg.obj);
                    break;
                case 5:
                    onTakeVideo((ImageProcessor.PickedVideo) msg.obj);
                    break;
                case 8:
                    onGeoLocation((ImageProcessor.BitmapInfo) msg.obj);
                    break;
            }
        }
    }

    /**
     * Reached through bindLocalStorage after requestHelper calls back. The picked documents arrive
     * asynchronously in onFilesPicked, not here.
     */
    private void openLocalStorage(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }

        if (fileLauncher != null) {
            fileLauncher.launch(new String[] {"*/*"});
        }
    }

    /**
     * Opens LocationFragment in a stacked activity and passes 10, the same number PlaceCallback
     * uses as its request code in handleActivityResult.
     */
    private void openLocation(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "openLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "openLocation()");

        UiUtils.startStackFromFragmentTagged(fragment.getContext(), fragment, 10,
                Navigator.getActivityClass(8),
                LocationFragment.class.getName(),
                null,
                null);
    }

    /**
     * Starts the video picker with the fixed number 5 and the flag false.
     */
    private void pickVideos(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "pickVideos()");
        FilePicker.startVideoPicker(fragment, 5, false);
    }

    private void takePhoto(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takePhoto()");

        // Marks the camera busy before launching capture. onTakePhoto and onTakeVideo clear the
        // flag when a result is dispatched, even an empty one, but only while the fragment is
        // still attached.
        DialogUtils.setCameraBusy(true, fragment.getActivity());

        CameraIntents.startPictureCapture(fragment, 3);
    }

    private void takeVideo(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takeVideo()");

        // Same busy marking as takePhoto; capture is started with the fixed number 6.
        DialogUtils.setCameraBusy(true, fragment.getActivity());

        CameraIntents.startVideoCapture(fragment, 6);
    }

    /**
     * Reports the info together with the text from PagePreviewHelper.getAddressOrDefault; a null
     * info is logged and dropped without a callback.
     */
    private void onGeoLocation(ImageProcessor.BitmapInfo info) {
        if (isFragmentGone()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");

        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
            return;
        }

        String address = PagePreviewHelper.getAddressOrDefault(info, fragment.getActivity());

        if (listener != null) {
            listener.onPhotoLocation(info, address);
        }
    }

    /**
     * Each photo's sourcePath is parsed into a Uri and reported through onFileUriPicked, the same
     * callback onFilesPicked uses, so the listener receives picked photos and picked documents the
     * same way.
     */
    private void onPickPhotos(List<ImageProcessor.BitmapInfo> pics) {
        if (isFragmentGone()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickPhotos()");

        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        for (int i = 0; i < pics.size(); i ++) {
            ImageProcessor.BitmapInfo info = pics.get(i);
            if (listener != null) {
                listener.onFileUriPicked(Uri.parse(info.sourcePath));
            }
        }
    }

    private void onPickVideos(ImageProcessor.PickedVideo video) {
        // Unlike the other handlers, a null video returns before the gone check, so nothing is
        // logged for it.
        if (video == null) {
            return;
        }

        if (isFragmentGone()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");

        if (listener != null) {
            listener.onVideoPicked(video);
        }
    }

    private void onTakePhoto(ImageProcessor.BitmapInfo info) {
        if (isFragmentGone()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Cleared before the null check, so a capture that returns no photo still releases the
        // busy flag. A real photo is reported by its file path through onFileAdded.
        DialogUtils.setCameraBusy(false, fragment.getActivity());

        if (info == null) {
            return;
        }

        if (listener != null) {
            listener.onFileAdded(info.getPath());
        }
    }

    private void onTakeVideo(ImageProcessor.PickedVideo video) {
        if (isFragmentGone()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Cleared before the null check for the same reason as in onTakePhoto. A captured video
        // goes to onVideoPicked, the same callback picked videos use.
        DialogUtils.setCameraBusy(false, fragment.getActivity());

        if (video == null) {
            return;
        }

        if (listener != null) {
            listener.onVideoPicked(video);
        }
    }

    /**
     * All bind methods follow this pattern: return if there is no activity, otherwise pass a fixed
     * number to requestHelper (20150 storage, 20151 files, 20152 video pick, 20170 photo, 20171
     * video capture, 20180 location) with a lambda that runs the matching method.
     */
    private void bindLocalStorage() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        requestHelper.request(activity, 20150,
                requestCode -> ShareFileHelper.this.openLocalStorage(requestCode));
    }

    private void bindLocation() {
        LiveMeetManager.getInstance().getBinderObject().getUserBoard();
        // Called before the activity check, so it runs even when the request is not made.
        MeetActions.onShareLocation();

        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Uses 20180, the same number as bindLocationRequest; only the lambda differs
        // (LocationFragment here, the place provider there).
        requestHelper.request(activity, 20180,
                requestCode -> ShareFileHelper.this.openLocation(requestCode));
    }

    private void bindVideoPick() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        requestHelper.request(activity, 20152,
                requestCode -> ShareFileHelper.this.pickVideos(requestCode));
    }

    private void bindTakePhoto() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        requestHelper.request(activity, 20170,
                requestCode -> ShareFileHelper.this.takePhoto(requestCode));
    }

    private void bindTakeVideo() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        requestHelper.request(activity, 20171,
                requestCode -> ShareFileHelper.this.takeVideo(requestCode));
    }

    private void bindPickFiles() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        requestHelper.request(activity, 20151,
                requestCode -> ShareFileHelper.this.pickFiles(requestCode));
    }

    private void registerFileLauncher() {
        // Must run while the fragment can still register for results, which is why the constructor
        // calls it; each result list is handed to onFilesPicked.
        fileLauncher = fragment.registerForActivityResult(new GetContentsContract(),
                uriList-> ShareFileHelper.this.onFilesPicked(uriList));
    }

    private void importBinderPages() {
        if (isFragmentGone()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        // Opens SelectBinderFragment with files shown and with binder creation and the current
        // binder hidden. action_id 140 is the same number as the Payload code that
        // onSubscribeEvent turns into onPagesImported.
        Bundle arguments = new Bundle();
        arguments.putBoolean("show_files", true);
        arguments.putBoolean("show_create_binder", false);
        arguments.putBoolean("show_current_binder", false);

        arguments.putInt("action_id", 140);

        UiUtils.startStackActivity(fragment.getContext(),
                Navigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), arguments, "select_binder_fragment");
    }

    /**
     * The host forwards its activity results here, and PlaceCallback calls it with code 10. Codes
     * 300, 301 and 302 are decoded in the switch. After that, every code that passed the gone
     * check, including those three, is also handed to PhotoPicker.onActivityResult, whose messages
     * handleResult dispatches.
     */
    public void handleActivityResult(int requestCode,int resultCode, Intent data) {
        if (isFragmentGone()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            // Web note result. The dialog's type 50 starts the editor with 300. Only the
            // CREATE_WEB_NOTE_FOR_LIVE_MEET action is accepted; the returned content Uri is
            // converted to a file path and reported with the file_name extra.
            case 300: {
                if (resultCode == Activity.RESULT_OK) {
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                        Uri outputUri = data.getData();
                        Bundle extras = data.getExtras();
                        String fileName = extras.getString("file_name");
                        if (listener != null) {
                            listener.onWebNoteCreated(FilePathUtils.getPath(AppContext.getAppContext(), outputUri), fileName);
                        }
                    }
                }
            }
            break;
            // Web clip result (dialog type 80). A web_url extra is reported as a link titled with
            // the web_link string; otherwise a web_clip_path extra is reported as a file. With
            // neither extra, nothing is reported.
            case 301: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras.containsKey("web_url")) {
                        String webUrl = extras.getString("web_url");
                        if (listener != null) {
                            listener.onWebUrlAdded(webUrl, AppContext.getResourceString(R.string.web_link));
                        }
                    } else if (extras.containsKey("web_clip_path")) {
                        String clipPath = extras.getString("web_clip_path");
                        if (listener != null) {
                            listener.onFileAdded(clipPath);
                        }
                    }
                }
            }
            break;
            case 302: {
                // Rebuilt from the BinderPageVO extra. Only the item id and object id are copied
                // over.
                BinderPage binderPage = null;
                if (data != null) {
                    final Parcelable parcelableExtra = data.getParcelableExtra("BinderPageVO");
                    Object binderPageVO = parcel.ParcelUtils.unwrap(parcelableExtra);
                    if (binderPageVO instanceof BinderPageVO) {
                        binderPage = new BinderPage();
                        EntityVO entityVO = (BinderPageVO) binderPageVO;
                        binderPage.setItemId(entityVO.getItemId());
                        binderPage.setObjectId(entityVO.getObjectId());
                    }
                }
                // Runs whatever the result code, so the page editor state is reset even when
                // editing is cancelled. binderPage is null when there is no data or the extra is
                // not a BinderPageVO.
                LiveMeetManager.getInstance().setPageEditor(binderPage, false);
                // The vector update needs data, RESULT_OK, the UPDATE_WEB_NOTE action and a data
                // Uri all together. binderPage may still be null here and is passed on as it is.
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                            final Uri uri = data.getData();
                            if (uri != null) {
                                LiveMeetManager.getInstance().updateVector(binderPage,
                                        FilePathUtils.getPath(AppContext.getAppContext(), uri));
                            }
                        }
                    }
                }
            }
            break;
        }

        // Runs after the switch for every request code, including 10 and 300 to 302, so the picker
        // and camera results handled by handleResult are not lost.
        PhotoPicker.onActivityResult(fragment.getContext(), msg -> ShareFileHelper.this.handleResult(msg),
                requestCode, resultCode, data);
    }

    /**
     * Shows nothing until createFileImportFragment has created or found the dialog. The tag is the
     * one createFileImportFragment looks up, so a dialog shown here can be found there again.
     */
    public void showFileSelector(FragmentManager fm) {
        if (isFragmentGone()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        if (null != fileImportFragment) {
            fileImportFragment.show(fm, "share_files_dialog");
        }
    }

    /**
     * Records the end-meet action, then looks up the session's MeetListeners in ValueCache under
     * the current session key. Returns true only when an end listener exists and has been called;
     * on false, dialog type 500 opens ActionDetailFragment instead.
     */
    public boolean closeMeetSession(final Context context, final FolderItem fileItem) {
        MeetActions.onEndMeet(LiveMeetManager.getInstance().getBinderObject(), fileItem);
        MeetListeners dispatcher = (MeetListeners) ValueCache.getInstance().
                get(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (dispatcher != null && dispatcher.getEndListener() != null) {
            dispatcher.getEndListener().onEvent(null, null);
            return true;
        }
        return false;
    }

    /**
     * Delivered by EventBus from the constructor's registration until release.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getCode()) {
            case 123:
                // Paths are forwarded one by one, only for payloads marked as coming from MEET;
                // other sources posting code 123 are ignored.
                if (isFromMeet(payload)) {
                    List<String> paths = (List<String>) payload.getData();
                    for (int i = 0; i < paths.size(); i ++) {
                        if (listener != null) {
                            listener.onFileAdded(paths.get(i));
                        }
                    }
                }
                break;
            case 140: {
                // The target holds the selected entries, and the data Bundle holds binder_id. A
                // missing key yields null and is caught by the check below, which logs and stops
                // without any callback.
                List<FileEntry> fileEntries = (List<FileEntry>) payload.getTarget();
                Bundle data = (Bundle) payload.getData();
                String binderId = data.getString("binder_id", null);
                if (fileEntries == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }

                List<FileItem> files = new ArrayList<>();
                for (FileEntry entry : fileEntries) {
                    // Each entry's item is cast to FileItem, and the order of fileEntries is kept
                    // in files.
                    FileItem file = (FileItem) entry.getItem();
                    files.add(file);
                }

                if (listener != null) {
                    listener.onPagesImported(binderId, files);
                }
            }
            break;

            case 160: {
                // The session and the local participant are passed to the listener without checks,
                // so either may be null.
                final MeetSession session = (MeetSession) payload.getTarget();
                final MeetParticipant me = (MeetParticipant) payload.getData();
                if (listener != null) {
                    listener.onSessionUpdated(session, me);
                }
            }
            break;
        }
    }

    /**
     * Public variant of bindLocation. It uses the same number 20180, but its callback asks the
     * binder's place provider through requestLocation instead of opening LocationFragment. The
     * context is read before the request and captured for the callback.
     */
    public void bindLocationRequest() {
        final Context context = fragment.getContext();
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        requestHelper.request(activity, 20180,
                requestCode -> ShareFileHelper.this.requestLocation(context, requestCode));
    }

    public void release() {
        // After these fields are cleared, isFragmentGone is true, so the guarded entry points only
        // log and return.
        listener = null;
        fileImportFragment = null;
        fragment = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    public void createFileImportFragment(FragmentManager fm) {
        // A dialog already registered in fm under this tag is reused. A new one is built only when
        // the live meet has a binder, so with no binder and no existing dialog the field stays
        // null.
        fileImportFragment = (FileImportFragment) fm.findFragmentByTag("share_files_dialog");
        Log.d(TAG, "createFileImportFragment: mFileImportFragment={}", fileImportFragment);
        if (null == fileImportFragment) {

            Bundle arg = new Bundle();
            // Marks requests from this dialog as meet requests; isFromMeet checks the same key and
            // value.
            arg.putString("REQUEST_FROM", "MEET");

            Board binder = LiveMeetManager.getInstance().getBinderObject();
            if (binder != null) {
                fileImportFragment = FileImportFragment.newInstance(new FileImportFragment.FileSelectorListener() {
                    @Override
                    public void onItemClick(View.OnClickListener l, int type, View view, Bundle data) {
                        // Maps item types to flows. 50 and 80 start the web note and web clip
                        // screens for results 300 and 301. 110, 310, 320, 330, 40 and 300 go
                        // through the bind methods; here 300 is an item type, not the request
                        // code. 9 imports binder pages, 500 ends the meet, 60 and 8 go straight to
                        // the listener, and any other type is reported to AppContext.
                        switch (type) {
                            case 50:
                                WebNoteFragment.startForResult(fragment.getContext(), fragment,
                                        300, (Bundle) null, null);
                                break;

                            case 80:
                                WebClipFragment.startForResult(fragment,
                                        301,
                                        "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                                break;

                            case 110:
                                bindLocation();
                                break;

                            case 310:
                                bindVideoPick();
                                break;

                            case 320:
                                bindTakePhoto();
                                break;

                            case 330:
                                bindTakeVideo();
                                break;

                            case 40:
                                bindLocalStorage();
                                break;
                            case 300:
                                bindPickFiles();
                                break;
                            case 9:
                                importBinderPages();
                                break;
                            case 500:
                                // Falls back to the detail screen when no meet session could be ended
                                if (!closeMeetSession(fragment.getContext(), null)) {
                                    Bundle args = new Bundle();
                                    if (data != null) {
                                        // Keeps the click's extras and then sets REQUEST_FROM, so
                                        // a value already in data is replaced with MEET.
                                        args.putAll(data);
                                    }
                                    args.putString("REQUEST_FROM", "MEET");
                                    UiUtils.startStackWithFragment(fragment.getContext(),
                                            Navigator.getActivityClass(8),
                                            ActionDetailFragment.class.getName(), args);
                                }
                                break;
                            case 60:
                                if (listener != null) {
                                    listener.onAddNote();
                                }
                                break;
                            case 8:
                                if (listener != null) {
                                    listener.onAddBinder();
                                }
                                break;

                            default:
                                AppContext.getInstance().onUnhandledAction();
                                break;
                        }

                        // The dialog is dismissed after every click, unhandled types included.
                        if (fileImportFragment != null) {
                            fileImportFragment.dismiss();
                        }
                    }

                    @Override
                    public void onModuleChanged(String module, boolean show) {
                        // The module name is only logged; the listener always receives the fixed
                        // id MEET together with the show flag.
                        Log.d(TAG, "showAddButton: module={}, show={}", module, show);
                        if (listener != null) {
                            listener.onModuleVisibility("MEET", show);
                        }
                    }
                }, binder.getBinderId(), true, arg);
            }
        }

        if (fileImportFragment != null) {
            // Runs for both a reused and a new dialog. requireContext throws if the fragment is
            // not attached at this point.
            fileImportFragment.prepare(fragment.requireContext());
        }
    }

    public interface Listener {
        void onWebNoteCreated(String path, String fileName);

        void onFileAdded(String path);

        void onVideoPicked(ImageProcessor.PickedVideo video);

        void onPhotoLocation(ImageProcessor.BitmapInfo info, String address);

        void onAddBinder();

        void onModuleVisibility(String moduleId, boolean visibility);

        void onAddNote();

        void onFileUriPicked(Uri fileUri);

        void onWebUrlAdded(String url, String title);

        void onPagesImported(String binderId, List<FileItem> files);

        void onSessionUpdated(MeetSession session, MeetParticipant me);
    }
}
