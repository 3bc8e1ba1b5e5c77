/*
 * Stand-in for the external video service's part of the meet editor (the service can't be had
 * here, see zoom.ZoomAuthHelper): it keeps the service token the editor was opened with and adds
 * nothing to the editor's views.
 */
package app.meeting.zoomcall

import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import tokens.ClientTokens

class ZoomMeetPresenter(
    private val fragment: Fragment,
    private val repository: BaseRepository,
    val token: ClientTokens.Token?
) {
    fun bind(view: View, menuItem: MenuItem) {
    }
}
