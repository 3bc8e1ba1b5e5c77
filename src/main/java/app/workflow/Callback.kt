package app.workflow

import android.view.View

/**
 * A listener that the host program may set (MEPClientDelegate's join and edit listeners, the
 * transaction callback): told of an event with the view it came from, if any. T is the event's type,
 * e.g. Callback<FeedContract>. The request and task classes that implement it only to be handed
 * on as callbacks keep the empty default.
 */
interface Callback<T> {
    fun onEvent(view: View?, result: T) {}

    /** The forms callers tell the event under (a two-factor check is told through verify). */
    fun call(view: View?, result: T) = onEvent(view, result)

    fun verify(view: View?, result: T) = onEvent(view, result)

    fun onResult(view: View?, result: T) = onEvent(view, result)
}
