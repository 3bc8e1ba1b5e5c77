/*
 * Shows a welcome screen for a workflow binder: the board cover and name, the owner's avatar, name
 * and title, a welcome message, and up to three active steps assigned to the current user.
 * createIntent stores the binder as a wrapped UserBinderVO and can also store an origin intent
 * under "jump_intent". onCreate reads both back, and the presence of a jump intent decides whether
 * the accept button and step list are shown or only the on/off info text. A WorkflowPresenter
 * started with the binder calls back into showWorkflow to fill the views, and hideProgress closes
 * the screen. Back and accept both launch the stored jump intent, if there is one, and then
 * finish.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.conversation.WorkflowPresenter
import app.conversation.WorkflowView
import app.model2.Board
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowStep
import parcel.ParcelUtils
import app.media2.DisplayNames
import app.page.BaseActivity
import app.res.R
import app.binder2.TeamUtils
import app.util.AppLifecycle

class FlowWelcomeActivity : BaseActivity(), WorkflowView {

    private lateinit var userBinder: UserBinder

    private lateinit var coverView: MXCoverView
    private lateinit var titleView: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitleView: TextView
    private lateinit var welcomeMsgView: TextView
    private lateinit var stepCountView: TextView
    private lateinit var noStepsAssigneeView: TextView
    private lateinit var moreCountView: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoView: TextView


    /**
     * This is fixed in onCreate before the presenter is attached, so renderSteps always sees its
     * final value.
     */
    private var showSteps = true

    private lateinit var presenter: WorkflowPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_welcome)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_navigation)
        toolbar.setNavigationOnClickListener { onBackClick(it) }
        userBinder = getUserBinder()
        coverView = findViewById<MXCoverView>(R.id.cover)!!
        titleView = findViewById<TextView>(R.id.title)!!
        avatarView = findViewById<MXCoverView>(R.id.user_avatar)!!
        nameView = findViewById<TextView>(R.id.name)!!
        userTitleView = findViewById<TextView>(R.id.user_title)!!
        welcomeMsgView = findViewById<TextView>(R.id.tv_welcome_msg)!!
        stepCountView = findViewById<TextView>(R.id.tv_step_count)!!
        noStepsAssigneeView = findViewById<TextView>(R.id.no_steps_assign_to_you)!!
        moreCountView = findViewById<TextView>(R.id.tv_more_count)!!
        stepsLayout = findViewById<LinearLayout>(R.id.layout_steps)!!
        turnOnOffInfoView = findViewById<TextView>(R.id.tv_turn_off_on_info)!!
        val lockView = findViewById<ImageView>(R.id.iv_banner)!!
        val labelView = findViewById<View>(R.id.banner_layout)!!
        // The dark banner images are used only on Android Q and later when DialogUtils reports
        // dark mode; older versions always get the light images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(this)) {
            lockView.setImageResource(R.drawable.banner_dark)
            labelView.setBackgroundResource(R.drawable.bg_banner_dark)
        } else {
            lockView.setImageResource(R.drawable.banner)
            labelView.setBackgroundResource(R.drawable.bg_banner)
        }
        val acceptBtn = findViewById<Button>(R.id.btn_accept)!!
        val decBtn = findViewById<Button>(R.id.btn_decline)!!
        // The decline button is hidden in both branches below.
        decBtn.visibility = View.GONE
        val jumpIntent = getJumpIntent()
        if (jumpIntent != null) {
            showSteps = true
            acceptBtn.setOnClickListener { onJumpClick(it) }
            acceptBtn.visibility = View.VISIBLE
            turnOnOffInfoView.visibility = View.GONE
        } else {
            showSteps = false
            acceptBtn.visibility = View.GONE
            moreCountView.visibility = View.GONE
            noStepsAssigneeView.visibility = View.GONE
            stepCountView.visibility = View.GONE
            turnOnOffInfoView.visibility = View.VISIBLE
        }
        // The presenter is started with the binder from the intent and then attached so its
        // callbacks reach this activity; onDestroy detaches and releases it in the reverse order.
        presenter = WorkflowPresenter()
        presenter.start(userBinder)
        presenter.attachView(this)
    }

    override fun onDestroy() {
        presenter.detachView()
        presenter.release()
        super.onDestroy()
    }

    // presenter callbacks

    override fun showWorkflow(workflow: Workflow) {
        // The header is built from a new Board for the binder's board id, not from the workflow
        // argument; only the step list uses workflow.
        val board = Board()
        board.setBoardId(userBinder.getBoardId())
        CoverLoader.loadFolderCover(coverView, board)
        titleView.text = board.getName()
        CoverLoader.loadItemCover(avatarView, board.getOwner(), false)
        nameView.text = DisplayNames.contactDisplayName(board.getOwner())
        userTitleView.text = AppLifecycle.userTitleOf(board.getOwner())
        // This falls back to the default string when there is no last workflow or its welcome
        // message is null or empty.
        if (!TextUtils.isEmpty(board.getLastWorkflow()?.welcomeMessage)) {
            val welcomeMsg = board.getLastWorkflow()?.welcomeMessage.orEmpty()
            welcomeMsgView.text = welcomeMsg
        } else {
            val welcomeMsg = getString(R.string.default_welcome_message)

            welcomeMsgView.text = welcomeMsg
        }
        renderSteps(workflow)
    }

    override fun showError(code: Int, message: String?) {
        // Errors are only logged, and the screen stays open.
        Log.e("WorkflowFragment", "onBinderLoadError: code=$code, message=$message")
    }

    override fun hideProgress() {
        // Finishing here closes the whole welcome screen rather than hiding an indicator.
        finish()
    }

    // view displays

    private fun renderSteps(workflow: Workflow) {
        // Clearing the views first keeps repeated showWorkflow calls from stacking rows or leaving
        // stale counts visible.
        stepsLayout.removeAllViews()
        moreCountView.visibility = View.GONE
        noStepsAssigneeView.visibility = View.GONE
        stepCountView.visibility = View.GONE
        // Without a jump intent, the list stays empty and all counts stay hidden.
        if (!showSteps) {
            return
        }
        val assigneeSteps = ArrayList<WorkflowStep>()
        for (step in workflow.activeSteps.sortedWith(StepOrderComparator())) {
            // A step is kept if at least one assignee matches: an assignee with isOwner set needs
            // team access through TeamUtils, and any other assignee must satisfy isMyself2.
            val assignees = step.copyAssignees.filter {
                // It is a team entity, team must downloaded
                if (it.isOwner) TeamUtils.hasTeamAccess(it.teamId) else it.isMyself2
            }
            if (!assignees.isEmpty()) {
                assigneeSteps.add(step)
            }
        }
        if (assigneeSteps.isEmpty()) {
            noStepsAssigneeView.visibility = View.VISIBLE
            stepCountView.visibility = View.GONE
        } else {
            noStepsAssigneeView.visibility = View.GONE
            stepCountView.visibility = View.VISIBLE
            stepCountView.text =
                resources.getQuantityString(R.plurals.step_count, assigneeSteps.size, assigneeSteps.size)
            // Example: with 5 matching steps, the count text uses 5, the "more" text gets 5 - 3 =
            // 2, and only the first three steps get rows.
            if (assigneeSteps.size > 3) {
                moreCountView.visibility = View.VISIBLE
                moreCountView.text = resources.getString(R.string.more_step_count, assigneeSteps.size - 3)
            }
            for ((index, step) in assigneeSteps.withIndex()) {
                if (index < 3) {
                    // Inflating with a null parent means the row root's layout_* attributes are
                    // not applied when it is added to stepsLayout.
                    val view = LayoutInflater.from(this)
                        .inflate(R.layout.item_flow_step, null)
                    val titleView = view.findViewById<TextView>(R.id.tv_step_name)!!
                    titleView.text = step.name
                    val lockView = view.findViewById<ImageView>(R.id.iv_step_icon)!!
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || !DialogUtils.isDarkMode(this)
                    ) {
                        lockView.setImageResource(R.drawable.ic_step)
                    } else {
                        lockView.setImageResource(R.drawable.ic_step_dark)
                    }
                    stepsLayout.addView(view)
                }
            }
        }
    }

    /**
     *
     *
     *
     * utilities
     *
     *
     *
     */

    private fun getJumpIntent(): Intent? {
        // From TIRAMISU on, the typed lookup is used; older versions use the untyped one with a
        // safe cast, so a missing value or one that is not an Intent gives null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("jump_intent", Intent::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
        }
    }

    private fun getUserBinder(): UserBinder {
        // The value is read as a plain Parcelable because createIntent stores the ParcelUtils
        // wrapper, not the UserBinderVO itself.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("UserBinderVO")
        }
        // Reads back the value written by ParcelUtils.wrap in createIntent under the same key.
        return ParcelUtils.unwrap<UserBinderVO>(b).toUserBinder()
    }

    private fun onBackClick(view: View) {
        // Back behaves the same as accept, so leaving the screen still opens the jump intent.
        proceed()
    }

    private fun onJumpClick(view: View) {
        proceed()
    }

    private fun proceed() {
        // The jump intent is read from the intent again each time instead of being cached from
        // onCreate.
        val jumpIntent = getJumpIntent()
        if (jumpIntent != null) {
            startActivity(jumpIntent)
        }
        finish()
    }

    private class StepOrderComparator : Comparator<WorkflowStep> {

        override fun compare(first: WorkflowStep, second: WorkflowStep): Int {
            // Steps are sorted by ascending orderNumber, and sortedWith is stable, so steps with
            // equal numbers keep their original order.
            return compareValues(first.orderNumber, second.orderNumber)
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            binder: UserBinder,
            originIntent: Intent?
        ): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            // An Application context has no activity task to launch into, so NEW_TASK is needed
            // there; from an activity, CLEAR_TOP removes anything above an existing instance of
            // this screen in the task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The binder is copied into a UserBinderVO and wrapped, and getUserBinder unwraps it
            // and converts it back with toUserBinder.
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(binder)
            intent.putExtra("UserBinderVO", ParcelUtils.wrap(userBinderVO))
            // Without an originIntent no "jump_intent" extra is written, which puts the screen in
            // info-only mode with no accept button or steps.
            if (originIntent != null) {
                intent.putExtra("jump_intent", originIntent)
            }
            return intent
        }
    }
}
