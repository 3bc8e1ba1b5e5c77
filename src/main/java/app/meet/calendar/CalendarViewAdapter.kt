/*
 * Implements MeetingListView on the Context given to the constructor, and only a few callbacks do
 * anything. showEmpty raises an alert, onMeetingCreated and showTitle open call or live-meet
 * screens through Navigator, and the action-menu and refresh callbacks go to ActionMenuButton. The
 * other overrides have empty bodies, so list, page, progress, error, message and date updates show
 * nothing on screen through this class.
 */
package app.meet.calendar

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.agenda.ui.MeetingListView
import app.request.ChatSearchRequest
import app.contact.DatedFlag
import contact.AgendaItem
import app.core.UserModel
import app.meet3.MeetParticipant
import app.model2.UserBinder
import app.res.R
import app.dialog.AlertDialogBuilder
import com.belrazo.binder.ui.common.ActionMenuButton
import com.belrazo.binder.ui.common.Navigator
import java.util.Date

class CalendarViewAdapter(private val context: Context) : MeetingListView {
    override fun showMeetingGroups(meets: List<AgendaItem>?, position: Int) {

    }

    override fun showBoardItems(listDays: List<DatedFlag>?, insertPosition: Int) {

    }

    /**
     * The alert is built with a title, message and an OK button that has no listener, and it is
     * marked non-cancelable before being shown.
     */
    override fun showEmpty() {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.title)
                .setMessage(R.string.message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)

        builder.show()
    }

    override fun showBoardPage(listDays: List<DatedFlag>?, position: Int) {

    }

    override fun showError(errorMsg: String?) {

    }

    override fun onGroupSelected(invitees: ChatSearchRequest?) {

    }

    override fun showMeetingList(items: List<UserBinder>?) {

    }

    /**
     * A null userBinder only produces the log line. Otherwise the binder's board goes into the
     * bundle as a UserModel under "call_peer_user", and the binder itself is passed to the audio
     * call as a MeetParticipant.
     */
    override fun onMeetingCreated(userBinder: UserBinder?) {
        Log.d(TAG, "navigateToAudioCall: ")
        if (userBinder != null) {
            val bundle = Bundle()
            bundle.putParcelable("call_peer_user", UserModel(userBinder.board))

            Navigator.navigateToAudioCall(context, MeetParticipant(userBinder),
                    bundle)
        }
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun hideLoading() {

    }

    override fun showLoading() {

    }

    override fun showAppendedMeetings(items: List<UserBinder>?) {

    }

    override fun showRemovedMeetings(items: List<UserBinder>?) {

    }

    override fun onMeetingRemoved(meet: UserBinder?) {

    }

    override fun showDate(date: Date?) {

    }

    override fun showGroupPage(meets: List<AgendaItem>?, insertPosition: Int) {

    }

    override fun showMessage(title: String?) {

    }

    override fun showActionMenu() {
        ActionMenuButton.show(context)
    }

    override fun hideActionMenu() {
        ActionMenuButton.hide()
    }

    /**
     * sessionKey is not read here, and the Bundle passed to the live meet screen is empty, so the
     * screen gets no extras from this call.
     */
    override fun showTitle(sessionKey: String?) {
        Log.d(TAG, "navigateToMeet: ")

        val bundle = Bundle()
        Navigator.navigateToLiveMeet(context, bundle)
    }

    /**
     * Only a refreshing notice is shown through ActionMenuButton; no list is reloaded here.
     */
    override fun refreshList() {
        ActionMenuButton.showNotice(context, context.getString(R.string.refreshing))
    }

    companion object {
        private val TAG = "CalendarViewAdapter"
    }
}
