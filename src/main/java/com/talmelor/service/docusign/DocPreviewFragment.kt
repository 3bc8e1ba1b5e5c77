/*
 * Renders each page of a PDF file into a bitmap the width of the screen and stacks the pages as
 * images under a toolbar. newInstance stores the path, title and local flag as arguments, and
 * onViewCreated reads the path and title back. A missing path or a file that fails to open leaves
 * the page list empty, or holding only the pages drawn before the failure.
 */
package com.talmelor.service.docusign

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.page.BaseFragment
import app.res.R
import com.belrazo.util.Log
import java.io.File
import java.io.IOException

/**
 * Shows a downloaded envelope document (a PDF file at "doc_path") page by page under a toolbar
 * with its title; the back arrow closes it. "is_local" tells that the file is a local copy.
 */
class DocPreviewFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_doc_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = arguments?.getString(ARG_TITLE)
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        // The back arrow pops the back stack of the manager that holds this fragment.
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        val pages = view.findViewById<LinearLayout>(R.id.doc_pages)
        // Without a path the method returns once the toolbar is set, leaving the page list empty.
        val path = arguments?.getString(ARG_PATH) ?: return
        try {
            // Each use block closes its descriptor, renderer or page even when an exception is
            // thrown. PdfRenderer allows only one open page at a time, so each page must be closed
            // before the next one is opened.
            ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    val width = resources.displayMetrics.widthPixels
                    for (i in 0 until renderer.pageCount) {
                        // The height keeps the page's aspect ratio in integer arithmetic: a
                        // 612×792 page on a 1080-pixel-wide screen gives 1080*792/612 = 1397.
                        renderer.openPage(i).use { page ->
                            val height = width * page.height / page.width
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // A new bitmap is transparent, so it is filled with white first to
                            // give the page a white background.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // adjustViewBounds lets the view size itself to the bitmap's aspect
                            // ratio rather than keep an arbitrary height.
                            val image = ImageView(requireContext())
                            image.adjustViewBounds = true
                            image.setImageBitmap(bitmap)
                            pages.addView(image)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "onViewCreated: can't open $path", e)
        } catch (e: SecurityException) {
            // A document the renderer refuses for security reasons, such as a password-protected
            // one, is logged the same way.
            Log.e(TAG, "onViewCreated: can't open $path", e)
        }
    }

    companion object {
        private const val TAG = "DocPreviewFragment"
        private const val ARG_PATH = "doc_path"
        private const val ARG_TITLE = "doc_title"
        private const val ARG_LOCAL = "is_local"

        fun newInstance(path: String, title: String, isLocal: Boolean): DocPreviewFragment {
            val fragment = DocPreviewFragment()
            val args = Bundle()
            args.putString(ARG_PATH, path)
            args.putString(ARG_TITLE, title)
            args.putBoolean(ARG_LOCAL, isLocal)
            fragment.arguments = args
            return fragment
        }
    }
}
