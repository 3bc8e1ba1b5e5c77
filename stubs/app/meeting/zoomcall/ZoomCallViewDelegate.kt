/*
 * Stand-in for the external video service's part of the call-now screen (the service can't be
 * had here, see zoom.ZoomAuthHelper): it keeps the service token the screen was opened with and
 * adds nothing to the screen's views.
 */
package app.meeting.zoomcall

import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import tokens.ClientTokens

class ZoomCallViewDelegate(
    private val fragment: Fragment,
    private val viewModel: ZoomCallViewModel,
    val token: ClientTokens.Token?,
    private val instantMeet: Boolean
) {
    fun bind(view: View, menuItem: MenuItem) {
    }
}
