package formatter

import android.content.Context
import app.media2.DisplayNames
import app.model2.Feed
import app.res.R

/**
 * Builds the chat text of a flow feed that has no string of its own: a flow that changed to
 * another status, or a step of a type without its own text that was added.
 */
class FeedFormatter private constructor(private val stepType: StepType?) {

    /** The text of the feed last bound; "" before [bind]. */
    var text: String = ""
        private set

    fun bind(context: Context, feed: Feed): FeedFormatter {
        val actor = DisplayNames.actorFullNameFromFeed(feed)
        text = if (stepType != null) {
            context.getString(R.string.step_added_generic, actor)
        } else {
            context.getString(R.string.transaction_status_changed, actor, feed.transaction?.title ?: "")
        }
        return this
    }

    companion object {
        /** The formatter for a flow whose status has no text of its own. */
        fun forStatus(status: Int): FeedFormatter = FeedFormatter(null)

        /** The formatter for an added step of [type]. */
        fun forStepType(type: StepType): FeedFormatter = FeedFormatter(type)
    }
}
