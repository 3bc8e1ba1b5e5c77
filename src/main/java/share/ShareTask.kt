package share

import android.app.Activity
import android.content.Intent
import app.media2.FileUriHelper
import app.model2.FileResource
import app.res.R
import java.io.File

/**
 * Shares a binder file with other apps through the system share sheet: the downloaded copy
 * (content_path) when the device holds one, else the file's link. The callback hears whether the
 * shared copy carries the annotations, before the sheet opens.
 */
class ShareTask(
    private val activity: Activity,
    private val file: FileResource,
    private val withAnnotation: Boolean,
    private val callback: Callback?
) {
    interface Callback {
        fun onAnnotationModeChanged(withAnnotation: Boolean)
    }

    /** The argument is unused; it keeps the form of a task's execute call. */
    fun execute(params: Any?) {
        val share = Intent(Intent.ACTION_SEND)
        val path = file.contentPath
        if (!path.isNullOrEmpty() && File(path).exists()) {
            share.type = file.contentType ?: "application/octet-stream"
            share.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getUriForFile(activity, File(path)))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, file.url)
        }
        share.putExtra(Intent.EXTRA_SUBJECT, file.name)
        callback?.onAnnotationModeChanged(withAnnotation)
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_chooser_title)))
    }
}
