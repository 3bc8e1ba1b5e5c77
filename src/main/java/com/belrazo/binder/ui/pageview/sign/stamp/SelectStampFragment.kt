/*
 * Shows the stored stamps in a list headed by an add tile, lets the user pick one, and returns its
 * resource path to the hosting activity as the result. The activity-scoped StampViewModel supplies
 * list, removal and transparency states, which are observed for the view's lifetime to drive the
 * progress display, retry dialogs and the add-stamp screen. A new stamp comes from the camera or
 * the gallery. Either result goes to a crop activity, and the cropped bitmap is rotated by
 * stampRotation before it is passed to makeBgTransparent. The inner adapter owns the current
 * selection and keeps the apply button enabled only while one exists.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import app.interactor.AppContext
import theme.ColorUtils
import app.dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus as EventDispatcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.media2.CameraIntents
import app.media2.FilePicker
import app.media2.SnackbarUtils
import app.model.Payload
import app.model2.Entity
import app.model2.Stamp
import app.page.BaseFragment
import app.res.R
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import com.soundcloud.android.crop.Crop
import java.io.File
import app.file.FileInfo

class SelectStampFragment : BaseFragment() {
    private lateinit var viewModel: StampViewModel
    private lateinit var adapter: StampAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var applyButton: MaterialButton
    /**
     * The three launchers are registered as property initializers because
     * registerForActivityResult must be called before the fragment is created; each one only
     * forwards its result to the matching handle method.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r: ActivityResult? ->
            this.handleCameraResult(
                r
            )
        }
    private val cropLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r: ActivityResult? ->
            this.handleCropResult(
                r
            )
        }
    private val pickLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r: ActivityResult? ->
            this.handlePickResult(
                r
            )
        }
    /**
     * Rotation for the image being added. The camera path sets it from the file and the gallery
     * path resets it to 0. It is then read in handleCropResult, so it carries state from launching
     * the crop activity to receiving its result.
     */
    private var stampRotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Keyed on the activity rather than the fragment, so the same StampViewModel outlives this
        // fragment's view and is shared with any other fragment of that activity that requests it.
        viewModel = ViewModelProvider(activity).get(
            StampViewModel::class.java
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_stamp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyButton = view.findViewById<MaterialButton>(R.id.btn_apply)
        applyButton.setOnClickListener { view1: View? ->
            this.onApplyClick(
                view1
            )
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.rc_select_stamp)
        adapter = StampAdapter()
        recyclerView.setAdapter(adapter)

        // Each observer casts the LiveData value to Callback. Registering with viewLifecycleOwner
        // detaches the observers when the view is destroyed, and the next onViewCreated attaches
        // fresh ones.
        val stampsStateObserver = FunctionObserver { result: Any? ->
            this.observePopulateStamps(
                result as Callback<Unit>?
            )
        }
        viewModel.listState.observe(
            viewLifecycleOwner,
            stampsStateObserver
        )

        val selectStateObserver = FunctionObserver { result: Any? ->
            this.observeSelectStamp(
                result as Callback<Unit>?
            )
        }
        viewModel.removeState.observe(
            viewLifecycleOwner, selectStateObserver
        )

        // A Success on transparencyState means makeBgTransparent finished; observeAddStamp then
        // opens AddStampFragment.
        val addStampObserver = FunctionObserver { result: Any? ->
            this.observeAddStamp(
                result as Callback<Unit>?
            )
        }
        viewModel.transparencyState.observe(
            viewLifecycleOwner, addStampObserver
        )

        // This runs on every view creation, so coming back to this fragment's view reloads the
        // list.
        viewModel.loadStamps()
    }

    /**
     * Loading shows progress. Success hides it and pushes viewModel.stamps into the adapter,
     * taking the list from the view model rather than the callback. Error hides progress and
     * offers a retry of loadStamps. Null or any other value is ignored.
     */
    private fun observePopulateStamps(result: Callback<*>?) {
        if (result is Callback.Loading) {
            this.showProgress()
        } else if (result is Callback.Success) {
            this.hideProgress()
            adapter.updateStamps(viewModel.stamps)
        } else if (result is Callback.Error) {
            this.hideProgress()
            // Only an error code of exactly 3000 passes true as the cancel flag to
            // showRetryDialog; any other code passes false.
            val cancel = result.code == 3000
            DialogUtils.showRetryDialog(
                requireActivity(), cancel,
                DialogInterface.OnClickListener { _, _ ->
                    viewModel.loadStamps()
                },
                null
            )
        }
    }

    /**
     * Success only hides progress here. On Error, the retry button calls removeStamp again with
     * the stamp carried by the error callback; if that stamp is null, retry does nothing.
     */
    private fun observeSelectStamp(result: Callback<*>?) {
        if (result is Callback.Loading) {
            this.showProgress()
        } else if (result is Callback.Success) {
            this.hideProgress()
        } else if (result is Callback.Error) {
            this.hideProgress()
            val cancel = result.code == 3000
            DialogUtils.showRetryDialog(
                requireActivity(),
                cancel,
                DialogInterface.OnClickListener { _, _ ->
                    result.stamp?.let {
                        viewModel.removeStamp(it)
                    }
                },
                null
            )
        }
    }

    /**
     * Only Success reacts; Loading and Error on transparencyState are ignored here. The new
     * fragment is added on top of this one and put on the back stack, so Back returns to the list.
     */
    private fun observeAddStamp(result: Callback<*>?) {
        if (result is Callback.Success) {
            parentFragmentManager.beginTransaction()
                .add(
                    R.id.add_stamp_fragment_container,
                    AddStampFragment.newInstance(), "add_new_stamp_tag"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Does nothing while no stamp is selected; otherwise it sets RESULT_OK with the stamp's
     * resourcePath under "extra_arg_stamp_path" and finishes the activity.
     */
    private fun onApplyClick(view: View?) {
        adapter.selectedStamp?.let {
            val resultIntent = Intent()
            resultIntent.putExtra("extra_arg_stamp_path", it.resourcePath)
            val activity: Activity? = activity
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }
    }

    /**
     * Proceeds only on RESULT_OK when taken_picture.jpg exists in the app cache directory. The
     * rotation is read from that file before cropping and kept in stampRotation for
     * handleCropResult.
     */
    private fun handleCameraResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            val takenPictureFile = File(AppContext.getCacheDirPath(), "taken_picture.jpg")
            if (takenPictureFile.exists()) {
                stampRotation = DialogUtils.getRotationFromPath(takenPictureFile.absolutePath)
                cropLauncher.launch(
                    CameraIntents.buildCropIntent(
                        activity, this,
                        Uri.fromFile(File(takenPictureFile.absolutePath))
                    )
                )
            }
        }
    }

    private fun handleCropResult(result: ActivityResult?) {
        // The Payload with 213 is posted on the default EventBus for every crop result, including
        // cancelled or failed ones, before the result code is checked.
        EventDispatcher.getDefault().post(
            Payload(
                this, 213
            )
        )
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            try {
                // On API 24 and higher, stampRotation is replaced by the rotation read from the
                // cropped output URI. Below that, the value set by the camera or gallery path is
                // kept. For example, a camera photo read as 90 and cropped on API 23 is rotated by
                // 90.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stampRotation = DialogUtils.getRotationFromUri(
                        context,
                        Crop.getOutput(result.data)
                    )
                }
                var stampBmp = MediaStore.Images.Media
                    .getBitmap(
                        requireActivity().contentResolver,
                        Crop.getOutput(result.data)
                    )
                // A rotation of 0 skips the extra bitmap copy.
                if (stampRotation != 0) {
                    stampBmp = DialogUtils.rotateBitmap(stampRotation, stampBmp)
                }
                viewModel.makeBgTransparent(stampBmp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only RESULT_OK is handled. The name check is on the ending as written, so "stamp.png" goes
     * on to cropping, while a name with no extension or a null name shows the unsupported-format
     * snackbar.
     */
    private fun handlePickResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val fileInfo = FileInfo.fromUri(activity, intent?.data)
            val fileName = fileInfo.name
            Log.d(TAG, "onActivityResult(), pick \"{}\"", fileName)
            if (fileName != null && (fileName.endsWith("jpg") ||
                    fileName.endsWith("jpeg") ||
                    fileName.endsWith("png"))
            ) {
                // Gallery images start from 0; on API 24 and higher, handleCropResult replaces
                // this with the rotation read from the crop output.
                stampRotation = 0
                cropLauncher.launch(
                    CameraIntents.buildCropIntent(activity, this, fileInfo.uri)
                )
            } else {
                SnackbarUtils.showSnackbarFromResId(
                    requireActivity().window.decorView,
                    R.string.sign_stamp_unsupported_image_format,
                    Snackbar.LENGTH_SHORT
                )
            }
        }
    }

    /**
     * The capture intent is launched only from the requester's callback, and nothing happens if
     * the fragment has no activity.
     */
    private fun takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()")
        val activity = activity
        if (activity != null) {
            permissionRequester.request(
                activity,
                20170
            ) { requestCode: Int ->
                cameraLauncher.launch(CameraIntents.buildPictureIntent())
            }
        }
    }

    /**
     * This mirrors takePhoto for the gallery, but requireActivity throws if the fragment is
     * detached instead of doing nothing.
     */
    private fun requestGalleryPermission() {
        permissionRequester.request(
            requireActivity(),
            20151
        ) { requestCode: Int ->
            pickLauncher.launch(
                FilePicker.createImagePickIntent(false)
            )
        }
    }

    /**
     * The limit of 5 shown here matches the count check on the add tile's click.
     */
    private fun showMaxStampsDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.sorry)
            .setMessage(getString(R.string.largest_stamps_allowed, 5))
            .setNegativeButton(R.string.FORM_CANCEL, null)
            .show()
    }

    /**
     * Called after every list update and selection change, so the button tracks
     * adapter.selectedStamp.
     */
    private fun updateApplyButton() {
        applyButton.setEnabled(adapter.selectedStamp != null)
    }

    /**
     * Position 0 is always the add tile, and stamp i sits at position i + 1. For example, three
     * stamps give getItemCount 4, and position 2 binds stamps[1].
     */
    inner class StampAdapter : RecyclerView.Adapter<StampAdapter.StampViewHolder>() {
        private val stamps = ArrayList<Stamp>()
        /**
         * The current choice; null disables the apply button and makes onApplyClick a no-op.
         */
        var selectedStamp: Stamp? = null

        /**
         * Replaces the adapter's own copy of the list. The selection is kept if any new stamp has
         * the same id as the selected one, and cleared otherwise. The existing selectedStamp
         * object is kept rather than the matching new one. Both branches redraw all rows and
         * refresh the apply button.
         */
        fun updateStamps(stampList: List<Stamp>) {
            stamps.clear()
            stamps.addAll(stampList)
            for (stamp in stamps) {
                if (stamp.id == selectedStamp?.id) {
                    notifyDataSetChanged()
                    updateApplyButton()
                    return
                }
            }
            adapter.selectedStamp = null
            notifyDataSetChanged()
            updateApplyButton()
        }

        /**
         * Type 0 is the add tile and 1 is a stamp row; onCreateViewHolder inflates the matching
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampViewHolder {
            val view =
                if (viewType == 0) LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_add_stamps, parent, false)
                else
                    LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_stamps, parent, false)
            return StampViewHolder(view)
        }

        /**
         * The add tile's limit check counts viewModel.stamps, not the adapter's copy. At 5 or more
         * it shows the dialog; otherwise the popup is anchored on the tile's btn_add, and the !!
         * throws if that layout lacks it.
         */
        override fun onBindViewHolder(holder: StampViewHolder, position: Int) {
            if (position == 0) {
                holder.itemView.setOnClickListener { view: View? ->
                    //Max five stamps are allowed.
                    if (viewModel.stamps.size >= 5) {
                        showMaxStampsDialog()
                    } else {
                        showAddMenu(holder.anchorButton!!)
                    }
                }
            } else {
                holder.bind(stamps[position - 1])
            }
        }

        override fun getItemCount(): Int {
            return stamps.size + 1
        }

        /**
         * Take photo and from photos route to the camera and gallery flows; any other item is
         * consumed with no action.
         */
        private fun showAddMenu(anchor: View) {
            val popupMenu = PopupMenu(requireContext(), anchor)
            popupMenu.setOnMenuItemClickListener { item: MenuItem? ->
                val id = item!!.itemId
                if (id == R.id.take_photo) {
                    takePhoto()
                } else if (id == R.id.from_photos) {
                    requestGalleryPermission()
                }
                true
            }
            popupMenu.inflate(R.menu.menu_add_stamp_options)
            popupMenu.setGravity(Gravity.CENTER)
            popupMenu.show()
        }

        /**
         * Only the trash item acts; removal goes through the view model, and its progress and
         * errors arrive on removeState.
         */
        private fun showStampMenu(anchor: View, stamp: Stamp) {
            val popupMenu = PopupMenu(
                requireContext(), anchor
            )
            popupMenu.setOnMenuItemClickListener { item: MenuItem? ->
                val id = item!!.itemId
                if (id == R.id.trash) {
                    viewModel.removeStamp(stamp)
                }
                true
            }
            popupMenu.inflate(R.menu.menu_stamp_options)
            popupMenu.show()
        }

        /**
         * Each view is looked up as nullable because one holder class serves both layouts, and
         * bind skips any view the inflated layout lacks.
         */
        inner class StampViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            private val imageView: AppCompatImageView? =
                itemView.findViewById(R.id.image_view)
            private val titleView: AppCompatTextView? =
                itemView.findViewById(R.id.title_view)
            private val menuButton: MaterialButton? =
                itemView.findViewById(R.id.btn_menu)
            private val radioButton: RadioButton? =
                itemView.findViewById(R.id.radio_button)
            private val cardView: MaterialCardView? =
                itemView.findViewById(R.id.item_container)
            val anchorButton: MaterialButton? = itemView.findViewById(R.id.btn_add)

            fun bind(stamp: Stamp) {
                if (imageView != null) {
                    imageView.setLayerType(
                        View.LAYER_TYPE_SOFTWARE,
                        null
                    )

                    val resourcePath = stamp.resourcePath
                    // A stamp that already has a path is loaded at once; otherwise its properties
                    // are fetched first and the image is loaded from the callback.
                    if (!resourcePath.isNullOrEmpty()) {
                        // populate the resource already.
                        if (isAdded && !isRemoving) {
                            Glide.with(this@SelectStampFragment)
                                .load(resourcePath)
                                .into(imageView)
                        }
                    } else {
                        // need to download the resource for the stamp.
                        stamp.retrieveProperties(object : Entity.Callback {
                            override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                                // do nothing
                            }

                            override fun onSuccess(requestId: String, `object`: String) {
                                // The path is read again from the stamp after the fetch; if it is
                                // still null, the image stays empty.
                                val resourcePath = stamp.resourcePath
                                if (resourcePath != null) {
                                    if (isAdded && !isRemoving) {
                                        Glide.with(this@SelectStampFragment)
                                            .load(resourcePath)
                                            .into(
                                                imageView
                                            )
                                    }
                                }
                            }

                            // A failed fetch is only logged; the row shows no image until it is
                            // bound again, which starts another fetch.
                            override fun onError(requestId: String, errCode: Int, errMsg: String?) {
                                Log.e(TAG, "Download resource failed: $errMsg")
                            }
                        })
                    }
                }
                if (titleView != null) {
                    titleView.text = stamp.resourceName
                }
                if (menuButton != null) {
                    menuButton.setOnClickListener { view: View ->
                        this@StampAdapter.showStampMenu(
                            view,
                            stamp
                        )
                    }
                }
                // Selection is decided by equality with selectedStamp; the radio button and card
                // stroke colour, taken from theme attributes, both follow it.
                val selected = stamp == selectedStamp
                radioButton?.setChecked(selected)
                cardView?.setStrokeColor(
                    if (selected)
                        ColorUtils.getColor(
                            itemView,
                            R.attr.stampSelectedStrokeColor
                        )
                    else
                        ColorUtils.getColor(itemView, R.attr.stampStrokeColor)
                )

                // A row click selects this stamp and redraws every row, so the previous row's
                // radio button clears, then updates the apply button.
                itemView.setOnClickListener { view: View? ->
                    selectedStamp = stamp
                    notifyDataSetChanged()
                    updateApplyButton()
                }
            }
        }
    }

    companion object {
        private const val TAG = "SelectStampFragment"

        fun newInstance(): SelectStampFragment {
            // The fragment takes no arguments; the bundle is set empty.
            val args = Bundle()
            val fragment = SelectStampFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
