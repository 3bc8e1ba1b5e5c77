package util

import app.file.FileInfo
import android.text.TextUtils

/** Tells whether a picked file can be uploaded: it names a local path or a content uri. */
object FileValidator {

    @JvmStatic
    fun isValid(info: FileInfo?): Boolean {
        return info != null && (!TextUtils.isEmpty(info.filePath) || info.uri != null)
    }
}
