/*
 * Requests several runtime permissions through the framework's request-permissions intent and
 * returns a map from each permission name to whether it was granted. getSynchronousResult lets a
 * launch skip the dialog when nothing is asked for or everything is already granted. Returning
 * null makes the intent launch instead. parseResult pairs the returned names with their grant
 * codes.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * [ActivityResultContract] to request multiple permissions.
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // Empty input produces an empty map without launching anything.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        if (allGranted) {
            return SynchronousResult(input.associateWith { true })
        }
        // If even one permission is missing, the intent is launched for the whole array, including
        // the ones already granted.
        return null
    }

    /** Return the map with permissions as keys and their boolean grant result as values. */
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled request yields an empty map rather than one with every permission mapped to
        // false.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }

        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        if (grantResults == null || permissions == null) return emptyMap()
        val granted = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        // zip stops at the shorter array, so 3 names and 2 codes give 2 entries. A repeated name
        // keeps its last result.
        return permissions.asList().zip(granted).toMap()
    }

    companion object {

        /** Create an intent from the [RequestMultiplePermissions] contract. */
        fun createIntent(input: Array<String>): Intent {
            // The action and the extra key must match the strings parseResult reads back.
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
