package contract

import android.content.Intent
import android.net.Uri

abstract class GetMultipleContents : ActivityResultContract<String, List<Uri>>() {
    companion object {
        fun parseResultUris(intent: Intent): List<Uri> {
            // A set drops a data URI that also appears in ClipData. mutableSetOf keeps insertion
            // order, so the data URI comes first.
            val uriSet = mutableSetOf<Uri>()
            val uri = intent.data
            if (uri != null) {
                // Add the data of the intent as the minimum expected
                uriSet.add(uri)
            }
            val clipData = intent.clipData
            if (clipData == null && uriSet.isEmpty()) {
                return emptyList()
            } else if (clipData != null) {
                // Read and add the URIs from the ClipData instance
                for (i in 0 until clipData.itemCount) {
                    val itemUri = clipData.getItemAt(i).uri
                    // ClipData items without a URI are skipped.
                    itemUri?.let { uriSet.add(it) }
                }
            }
            return ArrayList(uriSet)
        }
    }
}
