package com.belrazo.binder.ui.pageview.sign.stamp

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.google.android.material.button.MaterialButton

/**
 * Names the stamp that SelectStampFragment made from a photo (the StampViewModel's bitmap, its
 * light background made transparent) and uploads it. A successful upload closes this page; the
 * stamp list hears of the new stamp through the view model's listener.
 */
class AddStampFragment : BaseFragment() {

    private lateinit var viewModel: StampViewModel
    private lateinit var nameView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity scope gives the view model that holds the bitmap SelectStampFragment made.
        viewModel = ViewModelProvider(requireActivity()).get(StampViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_stamp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatImageView>(R.id.stamp_preview)!!.setImageBitmap(viewModel.bitmap)
        nameView = view.findViewById(R.id.stamp_name)!!
        view.findViewById<MaterialButton>(R.id.btn_cancel)!!.setOnClickListener { close() }
        view.findViewById<MaterialButton>(R.id.btn_save)!!.setOnClickListener { save() }
        // The last upload's state is delivered again on observing; only later states belong to
        // this page.
        var replayed = viewModel.uploadState.value != null
        viewModel.uploadState.observe(viewLifecycleOwner, FunctionObserver { result: Any? ->
            if (replayed) {
                replayed = false
            } else {
                onUploadState(result as Callback<*>?)
            }
        })
    }

    private fun save() {
        val name = nameView.text.toString().trim()
        // The name defaults to the generic stamp name; uploadStamp makes it unique.
        viewModel.uploadStamp(if (name.isEmpty()) getString(R.string.stamp_default_name) else name)
    }

    private fun onUploadState(result: Callback<*>?) {
        when (result) {
            is Callback.Loading -> showProgress()
            is Callback.Success -> {
                hideProgress()
                close()
            }
            is Callback.Error -> {
                hideProgress()
                DialogUtils.showRetryDialog(requireActivity(), result.code == 3000,
                    DialogInterface.OnClickListener { _, _ -> save() }, null)
            }
            null -> {}
        }
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }

    companion object {
        fun newInstance(): AddStampFragment = AddStampFragment()
    }
}
