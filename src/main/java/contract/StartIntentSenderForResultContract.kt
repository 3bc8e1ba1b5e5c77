package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 *  Launches the given [Intent] and returns its result as an [ActivityResult].
 */
class StartIntentSenderForResultContract :
    ActivityResultContract<Intent, ActivityResult>() {
    /**
     * The given intent is launched unchanged.
     */
    override fun createIntent(context: Context, input: Intent): Intent =
        input

    /**
     * The result code and data are returned without any parsing.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) =
        ActivityResult(resultCode, intent)

    companion object
}
