/*
 * Shows a binder's files by unwrapping a UserBinderVO argument into a user binder and initializing
 * an ESignRequest presenter with it in onCreate. The view hosts a FilesContentFragment in a child
 * container. Library actions and add-button visibility are forwarded to that child, and the
 * presenter is attached only once the child is in place.
 */
package com.belrazo.binder.ui.files

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import addfile.AddFileFragment
import app.annotation.ESignRequest
import app.annotation.FilesContentFragment
import app.res.R
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtils

class FilesFragment : AddFileFragment<ESignRequest>() {

    private var contentFragment: FilesContentFragment? = null

    override fun onLibraryAction() {
        contentFragment?.handleLibraryAction()
    }
    override fun onModuleChanged(module: String?, show: Boolean) {
        // SR boards in status 30 or 40 never show the add action
        val currentUserBinder = userBinder

        // Any other status, a binder that is not an SR board of type 100, or no userBinder at all
        // falls through and uses show as given.
        if (currentUserBinder != null && currentUserBinder.isSr && currentUserBinder.isBoardType100) {
            when (currentUserBinder.acdSrStatus.toInt()) {
                30, 40 -> {
                    contentFragment?.setAddVisible(false)
                    return
                }
            }
        }
        contentFragment?.setAddVisible(show)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable<Parcelable>("UserBinderVO")
        }
        // Throws if the UserBinderVO argument is missing or unwraps to null.
        userBinder = ParcelUtils.unwrap<UserBinderVO?>(parcelable)!!.toUserBinder()
        this.presenter = ESignRequest()
        (presenter as ESignRequest).initialize(userBinder)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fm = childFragmentManager
        // On a fresh start the child is added and committed at once, so it is attached before the
        // presenter. After recreation the fragment manager restores the child, so it is looked up
        // instead of being added twice.
        if (savedInstanceState == null) {
            contentFragment = FilesContentFragment.newInstance()
            // Shares this fragment's arguments bundle, so the child sees the same entries.
            contentFragment?.arguments = arguments
            contentFragment?.let {
                fm.beginTransaction().add(
                    R.id.fragment_container,
                    it
                ).commit()
                fm.executePendingTransactions()
            }
        } else {
            contentFragment = fm.findFragmentById(R.id.fragment_container) as? FilesContentFragment
        }

        (presenter as ESignRequest).attachView(this)
    }

    /** Back closes the add-file list when it is open; true when it was. */
    fun hasAddFileControl(): Boolean {
        val addFiles = childFragmentManager.findFragmentByTag("add_files") as? DialogFragment ?: return false
        // The state-loss variant lets the dismissal go ahead even after the host's state is saved.
        addFiles.dismissAllowingStateLoss()
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(): FilesFragment {
            val args = Bundle()
            val fragment = FilesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
