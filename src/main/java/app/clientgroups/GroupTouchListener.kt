/*
 * Intercepts touches on group rows that the adapter rejects, either over the member limit or
 * outside the allowed ids, so the selection tracker never receives them. Intercepted events go to
 * one gesture detector, built in init and fed from both onInterceptTouchEvent and onTouchEvent.
 * That detector scrolls the list by hand, because the list no longer handles the claimed stream.
 * On a confirmed single tap it shows a dialog saying why the group cannot be selected. Touches on
 * selectable, allowed rows pass through unchanged.
 */
package app.clientgroups

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Selection listener for taps that are attempting to secondary select an unselectable item.
 */
class GroupTouchListener(
    private val context: Context,
    private val recyclerView: RecyclerView
) : RecyclerView.SimpleOnItemTouchListener() {

    private val gestureDetector: GestureDetector

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    /**
     * Returning true claims the gesture from this event onward, so later moves and ups arrive in
     * onTouchEvent instead.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val childView = rv.findChildViewUnder(e.x, e.y)
        if (childView != null) {
            val itemId: String = (rv.getChildViewHolder(childView) as GroupsAdapter.GroupViewHolder)
                .createItemDetails().selectionKey ?: ""
            val adapter = recyclerView.adapter as GroupsAdapter

            if (!adapter.canSelectKey(itemId)) {
                // The intercepting event is fed to the detector here because onTouchEvent only
                // sees the events that follow it.
                gestureDetector.onTouchEvent(e)
                return true
            }

            if (!adapter.isAllowed(itemId)) {
                gestureDetector.onTouchEvent(e)
                return true
            }
        }
        return super.onInterceptTouchEvent(rv, e)
    }

    /**
     * Show a dialog to notify that a group cannot currently be selected.
     */
    private fun showNotAllowedAlert() {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.alert_title)
            .setMessage(R.string.group_not_allowed_message)
            .setNegativeButton(R.string.dialog_dismiss, null)
            .show()
    }

    /**
     * Show a dialog to notify that the group has too many members to be selected.
     */
    private fun showUnableToSelectAlert() {
        Log.d("ClientGroupsAdapter", "showUnableToSelectAlert: ")
        // The limit of 40 fills both format arguments of the member-limit message.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.alert_title)
            .setMessage(
                context.getString(
                    R.string.group_member_limit_message,
                    40, 40
                )
            )
            .setNegativeButton(R.string.dialog_dismiss, null)
            .show()
    }

    init {
        gestureDetector =
            GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onScroll(
                        e1: MotionEvent?,
                        e2: MotionEvent,
                        distanceX: Float,
                        distanceY: Float
                    ): Boolean {
                        // Moves the list by the same deltas the finger travelled, so scrolling
                        // still works when a drag starts on a rejected row.
                        recyclerView.scrollBy(distanceX.toInt(), distanceY.toInt())
                        return true
                    }

                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        val childView = recyclerView.findChildViewUnder(e.x, e.y)
                        if (childView != null) {
                            val itemId: String =
                                (recyclerView.getChildViewHolder(childView) as GroupsAdapter.GroupViewHolder)
                                    .createItemDetails().selectionKey ?: ""
                            val adapter: GroupsAdapter = recyclerView.adapter as GroupsAdapter

                            // The allowed check runs first, so a group that is both disallowed and
                            // over the limit shows the not-allowed dialog.
                            if (!adapter.isAllowed(itemId)) {
                                showNotAllowedAlert()
                            } else if (!adapter.canSelectKey(itemId)) {
                                showUnableToSelectAlert()
                            }
                        }
                        return true
                    }
                }
            )
    }
}
