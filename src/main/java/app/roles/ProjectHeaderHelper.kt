package app.roles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.media2.BinderUtil
import app.model2.Board
import app.res.R

/**
 * The project's header in the collapsing app bar: its cover, title, subtitle, member summary and
 * lock state. A tap on the member summary calls onMembersClick.
 */
open class ProjectHeaderHelper(
    private val context: Context,
    topView: ViewGroup,
    private var onMembersClick: (() -> Unit)?
) {
    private val root: View = LayoutInflater.from(context).inflate(R.layout.project_header, topView, true)
    private val coverView: ImageView = root.findViewById(R.id.project_header_cover)!!
    private val titleView: TextView = root.findViewById(R.id.project_header_title)!!
    private val subtitleView: TextView = root.findViewById(R.id.project_header_subtitle)!!
    private val membersView: TextView = root.findViewById(R.id.project_header_members)!!
    private val lockView: ImageView = root.findViewById(R.id.project_header_lock)!!
    private var board: Board? = null

    init {
        membersView.setOnClickListener { onMembersClick?.invoke() }
    }

    /** Empties the header before another project is shown. */
    fun clear() {
        board = null
        titleView.text = ""
        subtitleView.text = ""
        membersView.text = ""
        lockView.visibility = View.GONE
    }

    /** Binds the last board again. */
    fun refresh() {
        board?.let { bindBoard(it) }
    }

    /** Shows the board's background (a plain placeholder), then calls onLoaded. */
    fun loadBackground(board: Board, onLoaded: () -> Unit) {
        this.board = board
        coverView.setImageResource(R.drawable.project_header_background)
        onLoaded()
    }

    fun setCoverVisible(visible: Boolean) {
        coverView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun bindBoard(board: Board) {
        this.board = board
        titleView.text = BinderUtil.getDisplayTitle(board)
    }

    fun setTitle(title: String?) {
        titleView.text = title ?: ""
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle ?: ""
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Shows how many members and teams the project has; with role tips on, the unfilled roles
     * are counted too.
     */
    fun setMembers(summary: MemberSummary, showRoleTips: Boolean) {
        val count = summary.members.size + summary.otherMembers.size
        var text = context.resources.getQuantityString(R.plurals.project_header_members, count, count)
        if (showRoleTips && summary.roles.isNotEmpty()) {
            text += " · " + context.resources.getQuantityString(
                R.plurals.project_header_roles, summary.roles.size, summary.roles.size
            )
        }
        membersView.text = text
    }

    fun showLockState(locked: Boolean) {
        lockView.visibility = if (locked) View.VISIBLE else View.GONE
    }

    /** Drops the click callback when the screen goes. */
    fun release() {
        onMembersClick = null
        membersView.setOnClickListener(null)
    }
}
