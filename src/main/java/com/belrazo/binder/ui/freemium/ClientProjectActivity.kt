/*
 * Fills a welcome view and a header with the current group's name and logo and the user's avatar,
 * and ties both to the project state kept by the superclass's viewModel. The logo comes from a
 * Glide load of the AppSettings regionCode value, or from LogoDrawables when the group has no
 * mainColorSquareLogo or the remote fetch fails. The data callbacks call chooseProject when needed
 * and then refreshEmptyView, which toggles the welcome view and the drawer lock. onPreCreate must
 * inflate emptyView before onCreate reads it. A TimelineFragment placed in the drawer reports chat
 * clicks back through TimelineListener, and onNewIntent feeds clicks in the same way.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.roles.ProjectActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import app.binder2.MepCoreManager
import app.interactor.MyProfileInteractorImpl
import app.model2.Entity
import app.model2.UserBinder
import parcel.ParcelUtils
import app.interactor.AppContext
import app.res.R
import app.settings.AppSettings
class ClientProjectActivity : ProjectActivity(), TimelineFragment.TimelineListener {

    /**
     * Set only in setupDrawerForTablet; while it is null, onProjectUpdated skips the timeline
     * selection.
     */
    private var timelineFragment: TimelineFragment? = null
    private lateinit var orgNameView: TextView
    private lateinit var orgLogoView: ShapeableImageView
    private lateinit var emptyView: View
    private lateinit var companyLogoView: ShapeableImageView
    private lateinit var companyNameView: TextView
    private lateinit var avatarView: MXCoverView

    /**
     * Used by onChatClicked to delay opening a project until after the drawer has started to
     * close.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate: set LOCK_MODE_UNDEFINED")
        // The drawer starts unlocked; refreshEmptyView later locks it closed when there are no
        // projects.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

        // emptyView is lateinit and filled in onPreCreate; if that has not run by now, this read
        // throws UninitializedPropertyAccessException. The !! turns an id missing from the
        // inflated layout into a NullPointerException.
        companyLogoView = emptyView.findViewById<ShapeableImageView>(R.id.company_logo)!!
        refreshLogo(companyLogoView)

        companyNameView = emptyView.findViewById<TextView>(R.id.company_name)!!
        val companyName = MepCoreManager.getInstance().sessionManager.currentGroup.getDisplayName()
        companyNameView.text = companyName

        avatarView = emptyView.findViewById<MXCoverView>(R.id.profile_avatar)!!
        CoverLoader.loadItemCover(avatarView, MyProfileInteractorImpl.getInstance().currentUser, false)

        emptyView.findViewById<View>(R.id.account_settings)!!.setOnClickListener {
            openAccountSettings()
        }

        orgNameView = findViewById<TextView>(R.id.header_title)!!
        orgNameView.text = companyName
        orgLogoView = findViewById<ShapeableImageView>(R.id.header_logo)!!
        refreshLogo(orgLogoView)
    }

    /**
     * Bound to the account_settings view in the welcome layout; it builds the account settings
     * intent for the current user and starts it.
     */
    private fun openAccountSettings() {
        Log.d(TAG, "performAccountSettings: ")
        val user = MyProfileInteractorImpl.getInstance().currentUser
        val intent: Intent = ProfileDetailsActivity.newAccountSettingsIntent(this, user)
        startActivity(intent)
    }

    /**
     * Chooses the logo source for one view. With a non-empty mainColorSquareLogo it needs
     * regionCode: it loads that value with Glide when present, or waits on a remote AppSettings
     * listener when empty. Without the logo field it draws the LogoDrawables fallback at once.
     * onCreate calls it for both the welcome logo and the header logo, so each view can register
     * its own listener.
     */
    private fun refreshLogo(view: ShapeableImageView) {
        Log.d(TAG, "refreshLogo: ")
        val group = MepCoreManager.getInstance().sessionManager.currentGroup
        if (!TextUtils.isEmpty(group.mainColorSquareLogo)) {
            val brandingUrl = AppSettings.getInstance().regionCode
            if (TextUtils.isEmpty(brandingUrl)) {
                // Retry once the remote value becomes available
                AppSettings.getInstance().addRemoteListener(object : Entity.Callback {
                    override fun onSuccess(requestId: String?, result: String?) {
                        // Re-enters refreshLogo, which reads regionCode again and takes the Glide
                        // branch once the value is non-empty.
                        refreshLogo(view)
                    }

                    override fun onProgress(requestId: String?, bytesCompleted: Long, bytesTotal: Long) {}
                    override fun onError(requestId: String?, errorCode: Int, errorMsg: String?) {
                        // On a failed remote fetch it shows the same generated background and
                        // drawable as the no-logo branch.
                        view.setBackgroundDrawable(LogoDrawables.createLogoBackground(this@ClientProjectActivity, view))
                        view.setImageDrawable(LogoDrawables.createLogoDrawable(this@ClientProjectActivity, group))
                    }
                })
            } else {
                // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk,
                // so a repeat load of the same value can come from cache.
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(this).load(brandingUrl).apply(options).into(LogoTarget(view))
            }
        } else {
            view.setBackgroundDrawable(LogoDrawables.createLogoBackground(this, view))
            view.setImageDrawable(LogoDrawables.createLogoDrawable(this, group))
        }
    }

    /**
     * Reuses a TimelineFragment already tagged "fragment_timeline" instead of adding a second one.
     * Either way, this activity is then set as its listener.
     */
    override fun setupDrawerForTablet() {
        Log.d(TAG, "addDrawerContent: show timeline as drawer content")
        timelineFragment = supportFragmentManager.findFragmentByTag("fragment_timeline") as? TimelineFragment
        if (timelineFragment == null) {
            timelineFragment = TimelineFragment.newInstance(false, true) as TimelineFragment
            supportFragmentManager.beginTransaction().add(R.id.drawer_container, timelineFragment!!, "fragment_timeline").commit()
        }
        timelineFragment!!.setTimelineListener(this)
    }

    override fun onPreCreate() {
        Log.d(TAG, "initEmptyView: ")
        // The layout resource must be set before inflate(); the inflated view is kept as emptyView
        // for onCreate, the insets handler and refreshEmptyView.
        emptyViewStub.layoutResource = R.layout.layout_client_project_empty
        emptyView = emptyViewStub.inflate()
    }

    override fun onWindowInsetsApplied(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        // Lifts the welcome view above the bottom inset; for example, an insets.bottom of 48 px
        // gives a 48 px bottom margin. The cast requires emptyView's parent to be a
        // CoordinatorLayout.
        val params: CoordinatorLayout.LayoutParams = emptyView.layoutParams as CoordinatorLayout.LayoutParams
        params.bottomMargin = insets.bottom
        emptyView.setLayoutParams(params)
    }

    override fun onResume() {
        // Open the drawer when the data is ready and there are projects to choose from
        if (viewModel.isReady() && viewModel.hasProjects()) {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        super.onResume()
    }

    override fun onDataPending() {
        // With no board at all, a project is always chosen.
        if (viewModel.board != null) {
            // While pending, a deleted current project also forces a new pick, not only a deleted
            // board.
            if (viewModel.board?.isDeleted == true || viewModel.project?.isDeleted == true) {
                Log.d(TAG, "onChatDataUpdated: no projects or the current project is deleted, will pick new one.")
                viewModel.chooseProject()
            }
        } else {
            Log.d(TAG, "onChatDataUpdated: no projects or the current project is deleted, will pick new one.")
            viewModel.chooseProject()
        }
        // Runs whether or not a new project was chosen, so the drawer lock follows hasProjects.
        refreshEmptyView()
    }

    override fun onDataReady() {
        Log.d(TAG, "onChatDataReady: ")
        // Unlike onDataPending, only a deleted board forces a new pick here.
        if (viewModel.board != null) {
            if (viewModel.board?.isDeleted == true) {
                Log.d(TAG, "onChatDataReady: no projects or the current project is deleted, will pick new one.")
                viewModel.chooseProject()
            }
        } else {
            Log.d(TAG, "onChatDataReady: no projects or the current project is deleted, will pick new one.")
            viewModel.chooseProject()
        }
        // As in onDataPending, the welcome view is refreshed after any pick.
        refreshEmptyView()
    }

    /**
     * Marks the project in the drawer timeline, when that fragment exists, and expands the bottom
     * sheet.
     */
    override fun onProjectUpdated(project: UserBinder) {
        Log.d(TAG, "afterProjectOpened: ")
        timelineFragment?.setSelectedProject(project)
        ensureBottomSheetExpanded()
    }

    /**
     * A board of type 100 only refreshes the welcome view. Any other project collapses the app bar
     * without animation, hides the bottom drawer, unlocks the drawer and removes any workflow and
     * chat fragments.
     */
    override fun onProjectBound(project: UserBinder) {
        Log.d(TAG, "beforeProjectOpened: ")
        if (project.isBoardType100) {
            refreshEmptyView()
        } else {
            appBarLayout.setExpanded(false, false)
            bottomDrawer.visibility = View.GONE
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
            // Each removal is its own transaction; commit() is asynchronous, so the fragment stays
            // attached until the transaction executes.
            workflowFragment?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
            chatFragment?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        }
    }

    override fun onChatJoinClicked(meet: UserBinder?) {
    }

    /**
     * A null chat is ignored. Otherwise the drawer closes first and the project opens 200 ms later
     * on the main looper.
     */
    override fun onChatClicked(chat: UserBinder?) {
        if (chat != null) {
            drawerLayout.closeDrawer(GravityCompat.START)
            handler.postDelayed({ viewModel.openPrimaryProject(chat) }, 200)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ")
        // After setIntent, getIntent returns this intent. Its UserBinderVO extra is routed through
        // onChatClicked, so the same drawer close and delayed open apply.
        setIntent(intent)
        if (intent != null) {
            val vo = ParcelUtils.unwrap(intent.getParcelableExtra("UserBinderVO")) as UserBinderVO?
            if (vo != null) {
                onChatClicked(vo.toUserBinder())
            }
        }
    }

    /**
     * Shows the welcome view and locks the drawer closed when viewModel has no projects; otherwise
     * it hides the view and unlocks the drawer. The bottom drawer is hidden in the empty case and
     * is not shown again here.
     */
    private fun refreshEmptyView() {
        val hasProjects: Boolean = viewModel.hasProjects()
        if (hasProjects) {
            emptyView.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            bottomDrawer.visibility = View.GONE
            // Lock the drawer on the welcome page
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Glide target that shows the loaded drawable and clears the background that the fallback path
     * sets. onLoadCleared leaves the last image in place.
     */
    private class LogoTarget(view: ShapeableImageView) : CustomTarget<Drawable>() {
        private val view: ShapeableImageView
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            view.setBackgroundDrawable(null)
            view.setImageDrawable(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {}

        init {
            this.view = view
        }
    }

    companion object {
        private const val TAG = "ClientProjectActivity"

        @JvmStatic
        fun createIntent(context: Context): Intent =
            Intent(context, ClientProjectActivity::class.java)
    }
}
