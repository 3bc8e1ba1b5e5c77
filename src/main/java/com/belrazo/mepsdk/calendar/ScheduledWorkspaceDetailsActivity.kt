/*
 * Shows the details of a scheduled workspace: its cover, title, owner, start date and time, repeat
 * rule, and lists of assignees and viewers. createIntent puts a wrapped UserBinderVO into the
 * Intent, and onCreate unwraps it, finds the views, builds two adapters, attaches the LiveData
 * observers and then calls viewModel.bind. From then on the view model pushes data into
 * bindBinder, updateAssignees, updateViewers and showViewersCount. Scrolling the app bar calls
 * onOffsetChanged, which fades the two cover masks. The activity registers with the default
 * EventBus in onCreate, unregisters in onDestroy, and finishes when a payload with code 239 lists
 * its binder.
 */
package com.belrazo.mepsdk.calendar

import app.agenda.ui.ScheduledWorkspaceViewModel
import app.config.BooleanResourceCache
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.UserBinder
import app.page.BaseActivity
import app.res.R
import app.media2.BinderUtil
import app.media2.DateTimeUtils
import app.interactor.AppContext
import app.model.Payload
import org.greenrobot.eventbus.Subscribe as j_2
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import parcel.ParcelUtils
import android.os.Parcelable
import kotlin.math.max

/**
 * Listens to its own AppBarLayout (registered in onCreate) so that each change in collapse offset
 * reaches onOffsetChanged.
 */
class ScheduledWorkspaceDetailsActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {
    /**
     * Only the RGB channels of this resource colour are used, by both masks in onOffsetChanged,
     * while the alpha is recomputed on each scroll; it stays 0 until onCreate reads the resource.
     */
    private var coverTintColor = 0
    private lateinit var mUserBinder: UserBinder
    private lateinit var viewModel: ScheduledWorkspaceViewModel
    private lateinit var mCoverView: MXCoverView
    private lateinit var mToolbarCoverView: MXCoverView
    private lateinit var mExpandCoverMask: View
    private lateinit var mCollapseCoverMask: View
    private lateinit var mCollapseCoverGroup: View
    private lateinit var mBackView: AppCompatImageView
    private lateinit var mAbl: AppBarLayout
    /**
     * Both adapters are created in onCreate, and the observers reach them through safe calls.
     */
    private var assigneesAdapter: CalendarEventAdapter? = null
    private var viewersAdapter: CalendarEventAdapter? = null
    private lateinit var mAssigneesCountView: TextView
    private lateinit var mViewersCountView: TextView
    private lateinit var mMembersView: RecyclerView
    private lateinit var mViewersView: RecyclerView
    private lateinit var mNameTv: TextView
    private lateinit var mInfoTv: TextView
    private lateinit var mDateTv: TextView
    private lateinit var mTimeTv: TextView
    private lateinit var mRRuleTv: TextView
    private lateinit var mRRuleLayout: View
    private lateinit var mAssigneesLayout: View
    private lateinit var mViewersLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_scheduled_workspace_details)
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
        // LiveData delivers values only once the activity is started, so the observers attached
        // next can touch views that are looked up later in this method.
        viewModel =
            ViewModelProvider(this).get(ScheduledWorkspaceViewModel::class.java)
        observeViewModel()
        val bundle = intent.extras
        // The key and the ParcelUtils wrapping must match what createIntent stores.
        val userBinderVO: UserBinderVO = ParcelUtils.unwrap(bundle?.getParcelable<Parcelable>("UserBinderVO"))
        // Start time, rrule, objectId and id are all read from this binder later, not from the
        // Board that the view model delivers.
        mUserBinder = userBinderVO.toUserBinder()
        val toolbar = findViewById<Toolbar>(R.id.scheduled_workspace_details_toolbar)
        toolbar.title = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        mCollapseCoverGroup = findViewById<View>(R.id.fl_scheduled_workspace_collapse_group)
        mBackView = findViewById<AppCompatImageView>(R.id.iv_scheduled_workspace_toolbar_back)
        // Home-as-up is turned off below, so this custom back icon is the toolbar's only way to
        // close the screen.
        mBackView.setOnClickListener(View.OnClickListener { finish() })
        mAbl = findViewById<AppBarLayout>(R.id.abl_scheduled_workspace)
        mAbl.addOnOffsetChangedListener(this)
        mCoverView = findViewById<MXCoverView>(R.id.scheduled_workspace_cover)
        mExpandCoverMask = findViewById<View>(R.id.v_scheduled_workspace_expand_cover_mask)
        mToolbarCoverView = findViewById<MXCoverView>(R.id.cover_scheduled_workspace_toolbar)
        mCollapseCoverMask = findViewById<View>(R.id.v_scheduled_workspace_collapse_cover_mask)
        coverTintColor = resources.getColor(R.color.cover_tint_color)
        assigneesAdapter = CalendarEventAdapter(this, mUserBinder)
        viewersAdapter = CalendarEventAdapter(this, mUserBinder)
        // One listener serves both lists. An owner opens the team profile. Any other member is
        // ignored when deactivated or deleted, and otherwise opens the member profile only if the
        // enable_member_profile flag is on and the binder is not an inbox with a manageable
        // member.
        val clickListener: CalendarEventAdapter.EventClickListener = object : CalendarEventAdapter.EventClickListener {
            override fun onEventClick(member: BoardCollaborator?) {
                // The !! throws if an adapter ever reports a click with a null member.
                val owner = member!!.isOwner
                if (owner) {
                    startActivity(
                        TeamProfileDetailsActivity.createIntent(
                            this@ScheduledWorkspaceDetailsActivity,
                            member.permissions,
                            viewModel.getCalendarInfo(),
                            true
                        )
                    )
                } else {
                    if (member.isDeactivated() || member.isBoardUserDeleted()) { //User is deleted
                        return
                    }
                    val isEnabled =
                        BooleanResourceCache.getInstance().isEnabled(R.bool.enable_member_profile)
                    if (isEnabled) {
                        if (mUserBinder.isInbox() && member.isManageable()) {
                            return
                        }
                        startActivity(
                            ProfileDetailsActivity.newIntentWithBinderObject(
                                this@ScheduledWorkspaceDetailsActivity, member,
                                viewModel.getCalendarInfo(), true, true
                            )
                        )
                    }
                }
            }

            // Long clicks are accepted but do nothing.
            override fun onEventLongClick(view: View?, member: BoardCollaborator?) {}
        }
        assigneesAdapter!!.setClickListener(clickListener)
        viewersAdapter!!.setClickListener(clickListener)
        mAssigneesCountView = findViewById<TextView>(R.id.scw_assignees_count)
        mMembersView = findViewById<RecyclerView>(R.id.scw_assignees_recyclerView)
        mMembersView.layoutManager = FixedLinearLayoutManager(this)
        mMembersView.isNestedScrollingEnabled = false
        mMembersView.adapter = assigneesAdapter
        mViewersCountView = findViewById<TextView>(R.id.scw_viewers_count)
        mViewersView = findViewById<RecyclerView>(R.id.scw_viewers_recyclerView)
        mViewersView.layoutManager = FixedLinearLayoutManager(this)
        mViewersView.isNestedScrollingEnabled = false
        mViewersView.adapter = viewersAdapter
        mNameTv = findViewById<TextView>(R.id.sc_workspace_name)
        mInfoTv = findViewById<TextView>(R.id.sc_workspace_info)
        mDateTv = findViewById<TextView>(R.id.tv_sc_date)
        mTimeTv = findViewById<TextView>(R.id.tv_sc_time)
        mRRuleTv = findViewById<TextView>(R.id.tv_sc_rrule)
        mRRuleLayout = findViewById<View>(R.id.layout_rrule)
        mAssigneesLayout = findViewById<View>(R.id.layout_assignees)
        mViewersLayout = findViewById<View>(R.id.layout_viewers)
        // Binding comes last, once every view and adapter it may update has been assigned.
        viewModel.bind(mUserBinder)
    }

    /**
     * Unregisters the same instance registered in onCreate, so no further payloads reach a
     * destroyed activity, then releases the view model.
     */
    override fun onDestroy() {
        super.onDestroy()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        viewModel.release()
    }

    /**
     * Wires five LiveData streams to the view; each observer is tied to this activity's lifecycle,
     * so it is removed automatically on destroy.
     */
    private fun observeViewModel() {
        viewModel.getCalendarInfoData().observe(this, Observer<Board> { binderObject ->
            bindBinder(binderObject)
        })
        viewModel.getMembersData().observe(this, Observer<List<BoardCollaborator>> { members ->
            updateAssignees(members)
        })
        viewModel.getAllMembersData().observe(this, Observer<List<BoardCollaborator>> { members ->
            updateViewers(members)
        })
        viewModel.getHiddenCountData().observe(this, Observer<Int> { hiddenCount ->
            showViewersCount(hiddenCount)
        })
        // A presence change brings no new items; it redraws every row of both lists so their
        // presence state refreshes.
        viewModel.getPresenceUpdatedData().observe(this, Observer<Boolean> { _ ->
            viewersAdapter?.notifyDataSetChanged()
            assigneesAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * An empty list only hides the section; the adapter keeps its previous items. Otherwise the
     * plurals resource picks the form by size, so 1 gets the singular wording and 3 the plural
     * with 3 filled in.
     */
    private fun updateAssignees(members: List<BoardCollaborator>) {
        val size = members.size
        if (size > 0) {
            mAssigneesLayout.visibility = View.VISIBLE
            mAssigneesCountView.text =
                AppContext.getQuantityString(R.plurals.assignees_count, size, *arrayOf<Any>(size))
            assigneesAdapter?.setItems(members)
        } else {
            mAssigneesLayout.visibility = View.GONE
        }
    }

    /**
     * Same rule as updateAssignees, applied to the viewers section and its count.
     */
    private fun updateViewers(members: List<BoardCollaborator>) {
        val size = members.size
        if (size > 0) {
            mViewersLayout.visibility = View.VISIBLE
            mViewersCountView.text =
                AppContext.getQuantityString(R.plurals.viewers_count, size, *arrayOf<Any>(size))
            viewersAdapter?.setItems(members)
        } else {
            mViewersLayout.visibility = View.GONE
        }
    }

    /**
     * Writes into the same TextView as updateViewers, so the viewers label shows whichever value
     * arrived last, either the list size or this hidden count.
     */
    private fun showViewersCount(viewersCount: Int) {
        mViewersCountView.text =
            AppContext.getQuantityString(R.plurals.viewers_count, viewersCount, *arrayOf<Any>(viewersCount))
    }

    /**
     * Cover, title and owner name come from the Board, while the date, time and repeat rule come
     * from mUserBinder.
     */
    private fun bindBinder(binderObject: Board) {
        CoverLoader.loadFolderCover(mCoverView, binderObject)
        CoverLoader.loadFolderCover(mToolbarCoverView, binderObject)
        mNameTv.text = BinderUtil.getChatTitle(binderObject)
        mInfoTv.text = getString(R.string.scheduled_workspace_info, binderObject.owner.name)
        val meetStartTime = BinderUtil.getMeetStartTime(mUserBinder)
        mDateTv.text = DateTimeUtils.formatDateMedium(meetStartTime)
        // Flag 1 is DateUtils.FORMAT_SHOW_TIME, combined with the app's hour-format flag to choose
        // 12- or 24-hour output.
        mTimeTv.text =
            DateUtils.formatDateTime(this, meetStartTime, 1 or DialogUtils.getHourFormatFlag(this))
        // With a non-empty rrule the section is shown, but its text is set only when a repository
        // exists and the rule parses to a non-zero frequency type; otherwise the section stays
        // visible with its previous text.
        if (!TextUtils.isEmpty(mUserBinder.rrule)) {
            mRRuleLayout.visibility = View.VISIBLE
            val appContext: AppContext = AppContext.getInstance()
            val mxRepository = appContext.getRepository()
            if (mxRepository != null) {
                val repeatAdapter = mxRepository.getRepeatAdapter()
                val repeatEntity = repeatAdapter.parse(mUserBinder.rrule)
                if (repeatEntity != null && repeatEntity.getFreqType() != 0) {
                    var summaryText = BinderUtil.getRepeatSummary(repeatEntity)
                    val endTypeText: String
                    // End type 4 has no end date to show
                    endTypeText =
                        if (repeatEntity.getEndType() != 4) DateUtils.formatDateTime(
                            this,
                            repeatEntity.getEndDate().time,
                            DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                        ) else getString(R.string.repeat_no_end_date)
                    // The repeat summary and the end-date line are joined by a space and a
                    // newline, so the end date appears on its own line.
                    summaryText =
                        summaryText + " \n" + getString(R.string.repeat_end_date_format, endTypeText)
                    mRRuleTv.text = summaryText
                }
            }
        } else {
            mRRuleLayout.visibility = View.GONE
        }
    }

    /**
     * i is 0 when the bar is fully expanded and grows negative as it collapses, so offset runs
     * from 0 to scrollRange. With scrollRange 400 and offset 300, scroll is 0.75, so the expand
     * mask gets alpha 191; the collapsed alpha is min(100*2, 255) = 200, and the toolbar group is
     * visible. At offset 400 the collapsed alpha reaches 0. If scrollRange is 0, the division
     * gives NaN, which toInt turns into 0.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
        val offset = Math.abs(i)
        val scrollRange = appBarLayout.getTotalScrollRange()
        val scroll = offset.toFloat() / scrollRange
        val alpha = (0xFF * scroll).toInt()
        // Uses brace placeholders for the scroll fraction and alpha values.
        Log.v("ScheduledWorkspaceDetailsActivity", "scroll={}, alpha={}", scroll, alpha)
        val expandAlpha = Color.argb(
            alpha, Color.red(coverTintColor), Color.green(
                coverTintColor
            ), Color.blue(coverTintColor)
        )
        // Doubling the remaining range caps at 255, so the toolbar mask stays opaque until fewer
        // than 128 pixels of collapse remain, then clears as the bar finishes collapsing.
        val collapsedAlpha = Color.argb(
            (max(scrollRange - offset, 0) * 2).coerceAtMost(0xFF),
            Color.red(coverTintColor),
            Color.green(coverTintColor),
            Color.blue(coverTintColor)
        )
        // The toolbar cover only shows once the bar is collapsed past half its range
        if (offset <= scrollRange / 2) {
            mCollapseCoverGroup.visibility = View.INVISIBLE
        } else {
            mCollapseCoverGroup.visibility = View.VISIBLE
            mCollapseCoverMask.setBackgroundColor(collapsedAlpha)
        }
        // The expand mask is updated on every offset, even while the toolbar group is hidden.
        mExpandCoverMask.setBackgroundColor(expandAlpha)
    }

    /**
     * j_2 is EventBus's Subscribe annotation imported under another name, so EventBus calls this
     * method for each posted Payload while the activity is registered.
     */
    @j_2
    fun onSubscribeEvent(payload: Payload) {
        // Close the screen when this binder is among the binders carried by event 239
        when (payload.code) {
            239 -> {
                val userBinders: List<UserBinder>? =
                    if (payload.target != null) payload.target as MutableList<UserBinder> else null
                var userBinder: UserBinder? = null
                if (userBinders != null) {
                    // A binder counts as this screen's only when both objectId and id match; the
                    // first match ends the search. A null target or no match leaves the screen
                    // open.
                    for (i in userBinders.indices) {
                        val comparator = userBinders[i]
                        if (comparator.objectId == mUserBinder.objectId) {
                            if (comparator.id == mUserBinder.id) {
                                userBinder = comparator
                                break
                            }
                        }
                    }
                }
                if (userBinder != null) {
                    finish()
                }
            }
        }
    }

    /**
     * Copies the binder into a UserBinderVO and stores it, wrapped by ParcelUtils, under the key
     * "UserBinderVO", which onCreate reads back. Both the key and the wrapping must stay in step
     * with onCreate.
     */
    companion object Launcher {
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder): Intent {
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", ParcelUtils.wrap(userBinderVO))
            return intent
        }
    }
}
