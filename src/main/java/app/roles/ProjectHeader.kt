package app.roles

import android.app.Activity
import android.view.ViewGroup
import app.interactor.MyProfileInteractorImpl
import app.media2.DisplayNames
import app.model2.Board
import app.model2.UserBinder
import app.res.R

/**
 * The header of a project that is still to be made (the preview of a flow template): its
 * background, topic, creator and member summary, shown by the project's header helper.
 */
class ProjectHeader(private val activity: Activity, parent: ViewGroup) : ProjectHeaderHelper(activity, parent, null) {

    /** Whether the user may change what the header shows. */
    var isEditable = false
        private set

    fun setEditable(editable: Boolean) {
        isEditable = editable
    }

    fun showBanner(board: Board) {
        loadBackground(board) {}
    }

    fun showBanner(binder: UserBinder) {
        showBanner(Board(binder.boardId))
    }

    fun showCover(board: Board) {
        setCoverVisible(true)
    }

    fun showCover(binder: UserBinder) {
        showCover(Board(binder.boardId))
    }

    /** Names the creator, when it is the signed-in user, under the topic. */
    fun setCreator(creatorId: String) {
        val me = MyProfileInteractorImpl.getInstance().currentUser
        val name = if (me != null && me.userId == creatorId) DisplayNames.userFullName(me) else ""
        setSubtitle(activity.getString(R.string.created_by, name))
    }

    fun setTopic(topic: String) {
        setTitle(topic)
    }

    fun updateMembers(summary: MemberSummary) {
        setMembers(summary, true)
    }
}
