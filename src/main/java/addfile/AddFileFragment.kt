/*
 * Base fragment that turns a menu of add-content entries into camera, picker, scan, note, clip,
 * location, action and content-library flows, and hands the resulting media or files to its
 * presenter for upload into userBinder. onItemClick first merges the click's Bundle into the
 * fragment arguments. The later callbacks (handleMessage, the activity-result launchers and
 * whiteboardReceiver) read REQUEST_FROM and BinderFolderVO back from those arguments, so a FILES
 * origin targets that folder and other origins pass a null folder. Each device-facing entry starts
 * its flow from a PermissionRequester callback. The whiteboard receiver is registered in onCreate
 * and removed in onDestroy, so broadcasts are handled only in between.
 */
package addfile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import app.interactor.AppContext
import app.callback.BooleanCallback
import broadcast.BroadcastSender
import app.binder.SelectBinderFragment
import app.binder2.MepCoreManager
import app.contentlibrary.ContentLibraryListFragment
import app.dialog.AlertDialogBuilder
import app.docusign.DocusignManager
import app.geo.GeoLocation
import app.image.ImageProcessor
import app.location.LocationFragment
import app.media2.BinderUtil
import app.media2.CameraIntents
import app.media2.DateTimeUtils
import app.media2.FilePicker
import app.media2.PagePreviewHelper
import app.media2.PhotoPicker
import app.media2.VCardExporter
import app.model2.FolderItem
import app.model2.UserBinder
import app.page.PresenterFragment
import parcel.ParcelUtils
import app.permission.PermissionRequester
import app.res.R
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.LoadingDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.binder.ui.webclip.WebClipFragment
import com.belrazo.binder.ui.webnote.WebNoteFragment
import app.model2.BinderPage
import com.belrazo.mxvideo.util.MXCamerasUtil
import com.belrazo.util.Log
import contract.GetContentsContract
import contract.PickContact
import contract.StartIntentSenderForResultContract
import kotlinx.coroutines.launch
import java.io.File

/**
 * P is the nullable presenter type, so every presenter call below is either null-checked or forced
 * with !!.
 */
abstract class AddFileFragment<P : AddFilePresenter<*>?> : PresenterFragment<P?>(),
    FileImportFragment.FileSelectorListener, AddFileView, PhotoPicker.ResultCallback {

    /**
     * Subclasses must assign this before any entry, result or broadcast uses it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var userBinder: UserBinder
    /**
     * Folder for the whiteboard created when the temp-whiteboard broadcast arrives; null means the
     * board is created without a folder.
     */
    private var selectedFolder: FolderItem? = null
    /**
     * The same callback instance is passed to showMessage and to dismissAlert, so it also
     * identifies which dialog to close.
     */
    private var alertDialog: MXAlertDialog.AlertCallback? = null

    /**
     * Closes the size-limit warning if one is showing; does nothing when no callback exists.
     */
    override fun hideLoading() {
        alertDialog?.let { MXAlertDialog.dismissAlert(it) }
    }

    override fun showSizeLimitWarning() {
        // The callback is created lazily and nulls itself when the dialog ends, so the next
        // showSizeLimitWarning builds a fresh one.
        if (alertDialog == null) {
            alertDialog =
                MXAlertDialog.AlertCallback { alertDialog = null }
        }
        MXAlertDialog.showMessage(getHostActivity(), getString(R.string.BACK_GROUND), alertDialog)
    }

    override fun onResult(msg: Message?) {
        handleMessage(msg)
    }

    abstract fun onLibraryAction()

    override fun showError(error: Int, msg: String?) {
        DialogUtils.showError(getContext(), error, msg)
    }

    /**
     * Dispatches a menu entry by mId. The click's Bundle becomes part of the fragment arguments,
     * so later result handlers see the REQUEST_FROM and folder of the most recent click.
     */
    override fun onItemClick(context: View.OnClickListener?, mId: Int, v: View?, data: Bundle?) {
        // requireArguments() below throws IllegalStateException when arguments are null, so an
        // empty Bundle is created first.
        if (arguments == null) {
            arguments = Bundle()
        }
        // Removes the previous click's folder so a click whose Bundle has no folder does not
        // inherit it through putAll.
        if (requireArguments().containsKey("BinderFolderVO")) {
            requireArguments().remove("BinderFolderVO")
        }
        requireArguments().putAll(data)
        // Read after the merge, so it reflects only this click's folder, or null if the Bundle
        // carried none.
        val folderItem = getFolderArgument()
        if (9 == mId) {
            openBinderSelector()
        } else if (320 == mId) {
            takePhoto()
        } else if (330 == mId) {
            takeVideo()
        } else if (300 == mId) {
            pickPhotos()
        } else if (310 == mId) {
            pickVideos()
        } else if (60 == mId) {
            // data must be non-null for this entry because of the !!.
            val requestFrom = data!!.getString("REQUEST_FROM")

            // For example, the Whiteboard_Title string followed by "_" and the current formatted
            // date and time.
            val title: String =
                AppContext.getResourceString(R.string.Whiteboard_Title) + "_" + DateTimeUtils.formatCurrentDateTime(
                    getHostActivity()
                )
            // The first two entries of this array are passed to the presenter as the board's
            // dimensions.
            val dimensions: IntArray = DialogUtils.getScreenSize(
                requireActivity().application
            )
            // With no presenter nothing is synced and selectedFolder keeps its previous value.
            if (null != presenter) {
                // CHAT clears selectedFolder so a later broadcast cannot reuse a folder left by an
                // earlier FILES click; an origin that is neither CHAT nor FILES does nothing.
                if ("CHAT" == requestFrom) {
                    selectedFolder = null
                    presenter!!.syncLocalBoard(null, dimensions[0], dimensions[1], title)
                } else if ("FILES" == requestFrom) {
                    // Keep the folder so whiteboardReceiver can place the board when the broadcast
                    // arrives later. It is set to a folder only on the FILES path.
                    selectedFolder = folderItem
                    presenter!!.syncLocalBoard(folderItem, dimensions[0], dimensions[1], title)
                }
            }
        } else if (50 == mId) {
            val requestFrom = data!!.getString("REQUEST_FROM")
            // CHAT opens the note without a folder and FILES with this click's folder; any other
            // origin opens nothing.
            if ("CHAT" == requestFrom) {
                WebNoteFragment.startForResult(getHostActivity(), this, 300, null, userBinder)
            } else if ("FILES" == requestFrom) {
                WebNoteFragment.startForResult(getHostActivity(), this, 300, folderItem, userBinder)
            }
        } else if (40 == mId) {
            openLocalStorage()
        } else if (80 == mId) {
            val requestFrom = data!!.getString("REQUEST_FROM")
            // Same CHAT/FILES split as the note entry: only FILES passes the folder.
            if ("CHAT" == requestFrom) {
                WebClipFragment.launch(userBinder, null)
            } else if ("FILES" == requestFrom) {
                WebClipFragment.launch(userBinder, folderItem)
            }
        } else if (500 == mId) {
            // When createFolder returns false, the click's Bundle is forwarded unchanged to
            // ActionDetailFragment in a new stack activity.
            if (!presenter!!.createFolder(folderItem)) {
                UiUtils.startStackWithFragment(
                    getHostActivity(),
                    MXStackActivity::class.java, ActionDetailFragment::class.java.name, data
                )
            }
        } else if (110 == mId) {
            // prepare runs before the permission request in openLocation, so it happens even if
            // the location screen is never opened.
            GeoLocation.prepare()
            openLocation()
        } else if (35 == mId) {
            // The type code depends on the isActionMessageEnabled config flag: 79 when it is set,
            // 200 otherwise.
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createTypedIntent(
                    requireContext(),
                    boardId,
                    if (MepCoreManager.getInstance().config.isActionMessageEnabled) 79 else 200
                )
            }
            startActivity(intent!!)
        } else if (70 == mId) {
            openBinderClip()
        } else if (10 == mId) {
            onLibraryAction()
        } else if (100 == mId) {
            openLocalContacts()
        } else if (11 == mId) {
            scanDoc()
        } else if (24 == mId) {
            // Clears the view's tag_data before forwarding the click to the listener passed in as
            // context; v must be non-null here.
            v!!.setTag(R.id.tag_data, null)
            if (context != null) {
                context.onClick(v)
            }
        } else if (8 == mId) {
            val requestFrom = data!!.getString("REQUEST_FROM")
            val args = Bundle()
            args.putString("binder_id", userBinder.boardId)
            args.putString("REQUEST_FROM", requestFrom)
            // True only when the binder is not a channel meet, not board type 100, and the origin
            // is not FILES; for example a CHAT click in an ordinary binder enables it.
            args.putBoolean(
                "arg_enable_esign_in_content_library",
                !BinderUtil.isChannelMeet(userBinder) && !userBinder.isBoardType100() && "FILES" != requestFrom
            )
            // The "actions" origin additionally turns off files in the content library.
            if ("actions" == requestFrom) {
                args.putBoolean("arg_enable_file_in_content_library", false)
            }
            // The folder is passed on only for FILES with a folder present, wrapped as a
            // BinderFolderVO parcelable.
            if ("FILES" == requestFrom && folderItem != null) {
                val folderObject = BinderFolderVO()
                folderObject.copyFrom(folderItem)
                args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderObject))
            }
            val actionSupported = !BinderUtil.isChannelMeet(userBinder) &&
                    !userBinder.isAcd &&
                    !userBinder.isSr &&
                    !userBinder.isBoardType100 &&
                    "FILES" != requestFrom
            Log.d(
                "AddFileFragment",
                "onFileEntryClick: ENTRY_ID_CONTENT_LIBRARY, actionsSupported=$actionSupported"
            )
            args.putBoolean("arg_is_support_transaction", actionSupported)
            args.putBoolean(
                "arg_enable_todo_in_content_library",
                actionSupported
            )
            UiUtils.startStackActivity(
                getHostActivity(),
                MXStackActivity::class.java, ContentLibraryListFragment::class.java.name,
                args,
                ContentLibraryListFragment::class.java.name
            )
        } else if (31 == mId) {
            // Entries 31, 32, 33 and 34 repeat this block and differ only in the type code given
            // to createTypedIntent (10, 20, 30, 40); entry 37 calls createIntegrationIntent
            // instead.
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createTypedIntent(
                    requireContext(),
                    boardId,
                    10
                )
            }
            startActivity(intent!!)
        } else if (37 == mId) {
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createIntegrationIntent(
                    requireContext(),
                    boardId,
                    "Jumio"
                )
            }
            startActivity(intent!!)
        } else if (32 == mId) {
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createTypedIntent(
                    requireContext(),
                    boardId,
                    20
                )
            }
            startActivity(intent!!)
        } else if (33 == mId) {
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createTypedIntent(
                    requireContext(),
                    boardId,
                    30
                )
            }
            startActivity(intent!!)
        } else if (34 == mId) {
            var intent: Intent? = null
            val boardId = userBinder.boardId
            if (boardId != null) {
                intent = NewActionActivity.createTypedIntent(
                    requireContext(),
                    boardId,
                    40
                )
            }
            startActivity(intent!!)
        } else if (36 == mId) {
            // When not logged in, the dialog starts an OAuth flow whose result goes through
            // authLauncher to doDocusignAuth, which opens DSActivity after it succeeds; when
            // logged in, DSActivity opens at once.
            if (!DocusignManager.instance.isLoggedIn) {
                showLoginRequiredDialog()
            } else {
                startActivity(
                    DSActivity.newInstance(
                        requireContext(),
                        userBinder
                    )
                )
            }
        } else {
            AppContext.logout(object : BooleanCallback<Void> {
                override fun onSuccess(result: Void?) {}
                override fun onError(errorCode: Int, message: String?) {}
            })
        }
    }

    override fun onModuleChanged(module: String?, enabled: Boolean) {
        // DO Nothing
    }

    /**
     * Every activity result reaches PhotoPicker.dispatchResult with this fragment as its
     * ResultCallback, along with userBinder and the folder currently in the arguments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PhotoPicker.dispatchResult(
            getHostActivity(),
            this,
            requestCode,
            resultCode,
            data,
            true,
            userBinder,
            getFolderArgument()
        )
    }

    /**
     * The action string must match the one onReceive checks, or broadcasts are ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter("com.belrazo.temp.whiteboard")
        BroadcastSender.getInstance(requireContext()).registerReceiver(whiteboardReceiver, filter)
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate, so the receiver does not outlive the fragment.
        BroadcastSender.getInstance(requireContext()).unregisterReceiver(whiteboardReceiver)
        super.onDestroy()
    }

    /**
     * Returns silently when the fragment has no host activity; the picker starts with request code
     * 12 from the permission callback.
     */
    private fun pickPhotos() {
        Log.d("BinderFragment", "pickPhotos()")

        val activity: FragmentActivity = getHostActivity() ?: return
        PermissionRequester.requestPermission(
            activity,
            20151,
        ) {
            FilePicker.startImagePicker(this, 12, true)
        }
    }

    /**
     * Same pattern as pickPhotos, with request code 5.
     */
    private fun pickVideos() {
        Log.d("BinderFragment", "pickVideos()")
        val activity = getHostActivity() ?: return
        PermissionRequester.requestPermission(
            activity,
            20152
        ) {
            FilePicker.startVideoPicker(this, 5, false)
        }
    }

    /**
     * Sets the camera-busy flag before capture with request code 3; onPhotoTaken and onVideoTaken
     * clear it.
     */
    private fun takePhoto() {
        Log.d("BinderFragment", "takePhoto()")
        val activity: FragmentActivity = getHostActivity() ?: return

        PermissionRequester.requestPermission(
            activity,
            20170,
        ) {
            DialogUtils.setCameraBusy(true, getHostActivity())
            CameraIntents.startPictureCapture(this, 3)
        }
    }

    /**
     * Same as takePhoto but captures video with request code 6.
     */
    private fun takeVideo() {
        Log.d("BinderFragment", "takeVideo()")
        val activity: FragmentActivity = getHostActivity() ?: return

        PermissionRequester.requestPermission(
            activity,
            20171,
        ) {
            DialogUtils.setCameraBusy(true, getHostActivity())
            CameraIntents.startVideoCapture(this, 6)
        }
    }

    private fun scanDoc() {
        Log.d("BinderFragment", "scanDoc()")
        val activity: FragmentActivity = getHostActivity() ?: return
        // Below Lollipop the entry ends without asking for permission or showing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //do nothing
            return
        }
        PermissionRequester.requestPermission(
            activity,
            20290
        ) {
            val intent = Intent(activity, DocScanActivity::class.java)
            // The scan result is handled by docScanLauncher.
            docScanLauncher.launch(intent)
        }
    }

    private fun openBinderClip() {
        val activity: FragmentActivity = getHostActivity() ?: return
        PermissionRequester.requestPermission(
            activity,
            20140
        ) {
            // An active meeting blocks the clip with a message, and the flow stops inside the
            // permission callback.
            if (LiveMeetManager.isMeetInProgress()) {
                MXAlertDialog.showMessage(
                    AppContext.getAppContext(),
                    AppContext.getResourceString(R.string.Clip_Binder_Area_Has_Start_Blocked_Msg),
                    null
                )
                return@requestPermission
            }
            Log.d("BinderFragment", "all permission already granted, prepare binder clip...")
            val frontCameraId = MXCamerasUtil.getFrontCameraId()
            // -1 from getFrontCameraId means no front camera was found, so the clip is not opened.
            if (frontCameraId == -1) {
                Log.i("BinderFragment", "no camera can do binder clip...")
                return@requestPermission
            }
            Navigator.navigateToBinderClipAtPageView(
                activity,
                userBinder,
                getFolderArgument()
            )
        }
    }

    private fun openLocalContacts() {
        Log.d("BinderFragment", "openLocalContact()")

        val activity: FragmentActivity = getHostActivity() ?: return
        PermissionRequester.requestPermission(
            activity,
            20130
        ) {
            // PickContact takes no input, hence null; the picked contact arrives in
            // contactLauncher.
            contactLauncher.launch(null)
        }
    }

    private fun openLocation() {
        Log.d("BinderFragment", "openLocation()")
        val activity: FragmentActivity = getHostActivity() ?: return

        PermissionRequester.requestPermission(
            activity,
            20180
        ) {
            // Opens LocationFragment in a stack activity with this fragment as the requesting
            // fragment and request tag 10.
            UiUtils.startStackFromFragmentTagged(
                getHostActivity(),
                this,
                10,
                MXStackActivity::class.java,
                LocationFragment::class.java.name,
                null,
                null
            )
        }
    }

    /**
     * Copies UserBinderVO and BinderFolderVO from the arguments into the selector's Bundle; either
     * may be null and is then passed as null.
     */
    private fun openBinderSelector() {
        val data = Bundle()
        data.putString("sourceBoardId", userBinder.boardId)
        data.putBoolean("show_files", true)
        data.putBoolean("show_create_binder", false)
        data.putBoolean("show_current_binder", true)
        data.putBoolean("show_binder_directly", true)
        data.putInt("action_id", 121)
        // From API 33 the class-typed getParcelable is used, below it the untyped form; the same
        // split appears wherever a parcelable is read here.
        val binderVO: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            requireArguments().getParcelable("UserBinderVO")
        }
        data.putParcelable(
            "UserBinderVO",
            binderVO
        )
        val folderVO: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            requireArguments().getParcelable("BinderFolderVO")
        }
        data.putParcelable(
            "BinderFolderVO",
            folderVO
        )
        UiUtils.startStackActivity(
            getHostActivity(),
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.name,
            data,
            "select_binder_fragment"
        )
    }

    private fun openLocalStorage() {
        Log.d("BinderFragment", "openLocalStorage()")

        val activity: FragmentActivity = getHostActivity() ?: return
        PermissionRequester.requestPermission(
            activity,
            20150
        ) {
            try {
                // Asks for any MIME type; without a matching activity a short toast is shown
                // instead.
                documentLauncher.launch(
                    arrayOf("*/*")
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Toast.makeText(
                    this.context,
                    R.string.No_activity_found_to_open,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Handles only messages with what 1012. arg1 1 and 6 mean a taken photo, 5 a taken video, 2 a
     * list of picked photos, 4 a picked video and 8 a location; other values are ignored. msg.obj
     * must have the type matching arg1, otherwise the cast throws ClassCastException.
     */
    private fun handleMessage(msg: Message?) {
        if (msg == null || msg.what != 1012) return
        when (msg.arg1) {
            1, 6 -> onPhotoTaken(msg.obj as ImageProcessor.BitmapInfo)
            5 -> onVideoTaken(msg.obj as ImageProcessor.PickedVideo)
            2 -> onPhotosPicked(msg.obj as List<ImageProcessor.BitmapInfo>)
            4 -> onVideosPicked(msg.obj as ImageProcessor.PickedVideo)
            8 -> onGeoLocation(msg.obj as ImageProcessor.BitmapInfo)
        }
    }

    /**
     * A null list is logged and dropped.
     */
    private fun onPhotosPicked(pics: List<ImageProcessor.BitmapInfo>?) {
        Log.d("BinderFragment", "onPickPhotos()")
        if (pics == null) {
            Log.e("BinderFragment", "Invalid parameters pics=$pics")
            return
        }
        val source = readRequestFrom()
        // Only a FILES origin places the upload in the arguments' folder; every other origin
        // uploads without a folder.
        val folderItem =
            if ("FILES" == source) getFolderArgument() else null
        // Exactly one picture goes to createImageFile; any other size, such as three pictures or
        // an empty list, goes to createImageFiles as one batch.
        if (pics.size == 1) {
            val pic = pics[0]
            if (presenter != null) {
                presenter!!.createImageFile(pic, folderItem)
            }
        } else {
            if (presenter != null) {
                presenter!!.createImageFiles(pics, folderItem)
            }
        }
    }

    /**
     * Picked videos call createVideoFile without the extra flag passed for captured videos in
     * onVideoTaken.
     */
    private fun onVideosPicked(info: ImageProcessor.PickedVideo?) {
        if (info == null) return
        Log.d("BinderFragment", "onPickVideos() - succeed")
        val source = readRequestFrom()
        val folderItem =
            if ("FILES" == source) getFolderArgument() else null
        if (presenter != null) {
            presenter!!.createVideoFile(info, folderItem)
        }
    }

    private fun onPhotoTaken(info: ImageProcessor.BitmapInfo?) {
        // This clears the busy flag set in takePhoto and takeVideo. It must stay above the null
        // return.
        DialogUtils.setCameraBusy(false, getHostActivity())
        if (info == null) return
        Log.d("BinderFragment", "onTakePhoto() succeed")
        val source = readRequestFrom()
        val folderItem =
            if ("FILES" == source) getFolderArgument() else null
        if (presenter != null) {
            presenter!!.createImageFile(info, folderItem)
        }
    }

    /**
     * Mirrors onPhotoTaken: the busy flag is cleared before the null check.
     */
    private fun onVideoTaken(info: ImageProcessor.PickedVideo?) {
        DialogUtils.setCameraBusy(false, getHostActivity())
        if (info == null) return
        Log.d("BinderFragment", "onTakeVideo() succeed")
        val source = readRequestFrom()
        val folderItem =
            if ("FILES" == source) getFolderArgument() else null
        if (presenter != null) {
            // The extra true argument is the only difference from the picked-video upload.
            presenter!!.createVideoFile(info, folderItem, true)
        }
    }

    private fun onGeoLocation(location: ImageProcessor.BitmapInfo?) {
        Log.d("BinderFragment", "onGeoLocation()")
        if (location == null) {
            Log.e("BinderFragment", "Invalid parameters location=$location")
            return
        }
        // Stays null unless the origin is FILES.
        var folderItem: FolderItem? = null
        val source = readRequestFrom()
        if ("FILES" == source) {
            folderItem = getFolderArgument()
        }
        // Used as the file name: the location's address, or a default from PagePreviewHelper.
        val filenm = PagePreviewHelper.getAddressOrDefault(location, getHostActivity())
        if (presenter != null) presenter!!.createLocationFile(location, folderItem, filenm)
    }

    /**
     * Null-safe when arguments are missing, so it returns null instead of throwing.
     */
    private fun readRequestFrom(): String? {
        val bundle: Bundle? = arguments
        return bundle?.getString("REQUEST_FROM")
    }

    /**
     * Unlike readRequestFrom, this uses requireArguments and throws IllegalStateException if the
     * fragment has no arguments.
     */
    private fun getFolderArgument(): FolderItem? {
        var folderItem: FolderItem? = null
        if (requireArguments().containsKey("BinderFolderVO")) {
            val bundle = requireArguments()
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
            } else {
                bundle.getParcelable("BinderFolderVO")
            }
            // The stored parcelable is unwrapped to a BinderFolderVO and converted to a
            // FolderItem.
            folderItem = (ParcelUtils.unwrap<BinderFolderVO>(
                parcelable
            ) as BinderFolderVO).toBinderFolder()
        }
        return folderItem
    }

    /**
     * Created as a property initializer, so the launcher exists before the fragment starts.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = OAuthLauncher.register(
        this,
        { result ->
            Log.d("AddFileFragment", "auth success: $result")
            // A null result is ignored; any provider other than DOCUSIGN shows the generic error
            // dialog.
            result?.let {
                if (it.provider == AuthProvider.DOCUSIGN) {
                    doDocusignAuth(it)
                } else {
                    DialogUtils.showErrorDialog(requireContext())
                }
            }
        }, { errorCode, errorMsg ->
            Log.e("AddFileFragment", "auth failed: errorCode=$errorCode, message=$errorMsg")
            DialogUtils.showErrorDialog(requireContext())
        })

    /**
     * The sign-in button runs in lifecycleScope, so the auth-code fetch and the OAuth launch are
     * cancelled with the fragment's lifecycle.
     */
    private fun showLoginRequiredDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.Sign_In_Required_Title))
            .setMessage(getString(R.string.To_do_this_you_must_be_signed_in_to_eSign))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Sign_In_to_eSign) { _, _ ->
                lifecycleScope.launch {
                    Log.d("AddFileFragment", "onFileEntryClick: ENTRY_ID_DOCUSIGN. connecting...")
                    val authCode = DocusignManager.instance.fetchAuthCode()
                    // The OAuth screen gets the fetched auth code and the client id, and its
                    // result comes back through authLauncher.
                    authLauncher.launch(
                        OAuthActivity.createIntent(
                            requireActivity(),
                            AuthProvider.DOCUSIGN,
                            authCode,
                            DocusignManager.instance.clientId
                        )
                    )
                }
            }
            .show()
    }

    /**
     * Shows the loading dialog; both the success and the failure callback dismiss it before doing
     * anything else.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d("AddFileFragment", "doDocusignAuth: ")
        LoadingDialog.show(requireContext())
        DocusignManager.instance.authenticate(
            lifecycleScope,
            result,
            {
                LoadingDialog.dismiss()
                startActivity(DSActivity.newInstance(requireContext(), userBinder))
            },
            { _, _ ->
                LoadingDialog.dismiss()
                DialogUtils.showErrorDialog(requireContext())
            }
        )
    }

    /**
     * Registered at construction, since AndroidX requires registerForActivityResult to be called
     * before the fragment is created.
     */
    private val documentLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            GetContentsContract()
        ) { result ->
            Log.d("BinderFragment", "Pick files, {}", result)
            // A null or empty selection does nothing.
            if (result?.isEmpty() == false) {
                DialogUtils.showSaveTargetDialog(
                    this.context,
                    true,
                    this.userBinder,
                    this.getFolderArgument(),
                    { _, _ -> presenter!!.uploadUris(result, this.getFolderArgument()) }
                )
            }
        }

    private val contactLauncher: ActivityResultLauncher<Void?> =
        registerForActivityResult(
            PickContact()
        ) { uri: Uri? ->
            if (uri == null) return@registerForActivityResult
            DialogUtils.showSaveTargetDialog(
                this.context,
                true,
                this.userBinder,
                this.getFolderArgument()
            ) { _, _ ->
                val path = VCardExporter.exportContactFromUri(this.getHostActivity(), uri)
                if (path != null) {
                    val file = File(path)
                    if (presenter != null) {
                        presenter!!.uploadFileFromPath(this.getFolderArgument(), path, file.name)
                    }
                }
            }
        }

    private val docScanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartIntentSenderForResultContract()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                DialogUtils.showSaveTargetDialog(
                    this.context,
                    true,
                    this.userBinder,
                    this.getFolderArgument()
                ) { dialog, which ->
                    val data = result.data
                    // The scanner reports the created file's path in the file_name extra, which
                    // must be present because of the !!.
                    val fileName = data?.getStringExtra("file_name")
                    Log.d("BinderFragment", "Doc Scan file created: " + fileName)
                    if (presenter != null) {
                        val file = File(fileName!!)
                        presenter!!.uploadPdfFile(this.getFolderArgument(), file.path, file.name)
                    }
                }
            }
        }

    //{-------------------------whiteboard receiver---------------------------
    private val whiteboardReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Acts only on the temp-whiteboard action and only when the latest click's origin is CHAT
        // or FILES.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val whiteboardSource = readRequestFrom()
            if ("com.belrazo.temp.whiteboard" == action && ("CHAT" == whiteboardSource || "FILES" == whiteboardSource)) {
                val pager: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("pager", Parcelable::class.java)
                } else {
                    intent.getParcelableExtra("pager")
                }
                // A missing or unwrappable pager yields null, and then no whiteboard file is
                // created.
                val pagerVO: BinderPageVO? = ParcelUtils.unwrap(pager)
                if (pagerVO != null) {
                    // Built again when the broadcast arrives, so its timestamp can differ from the
                    // title passed to syncLocalBoard in onItemClick.
                    val title: String =
                        AppContext.getResourceString(R.string.Whiteboard_Title) + "_" + DateTimeUtils.formatCurrentDateTime(
                            getHostActivity()
                        )
                    val dimensions: IntArray = DialogUtils.getScreenSize(
                        requireActivity().application
                    )
                    // Uses selectedFolder from the whiteboard click: the folder for FILES, null
                    // for CHAT.
                    presenter!!.createWhiteboardFile(
                        selectedFolder,
                        dimensions[0],
                        dimensions[1],
                        title,
                        pagerVO.toBinderPage()
                    )
                }
            }
        }
    }
}
