/*
 * Runs the screen for one project: a collapsing app bar with the project header, a bottom sheet
 * holding chat, docs and optional meet tabs, and a navigation drawer. Results from the view
 * model's project LiveData go to showProject. showProject attaches the workflow and chat
 * fragments, or opens a plain chat, and then the title, subtitle, cover, members and menu are
 * repainted. A window insets callback sizes the bottom sheet, the drawer and the paddings. App bar
 * offset changes switch the toolbar tint and the status bar icons as the content scrim appears or
 * fades. The bottom sheet state and the tab selection move together: expanding restores the saved
 * tab, collapsing rebuilds the tabs, and selecting a tab expands the sheet.
 */
package app.roles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.LightingColorFilter
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.Button
import com.google.android.material.snackbar.Snackbar

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.belrazo.binder.ui.common.ActionMenuButton
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.domain.OpenChatSetting
import app.livechat.MEPClientDelegate as MEPClientDelegateImpl
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

import app.interactor.AppContext
import app.res.R
import app.res.FeatureFlags
import com.belrazo.binder.ui.util.DialogUtils

import app.conversation.WorkflowDetailsFragment
import app.conversation.ChatView

import app.media2.BadgeDrawable
import app.media2.BinderUtil
import app.media2.SnackbarUtils
import app.media2.WorkflowUtil

import app.page.BaseActivity
import app.binder.presenter.BinderFragment
import app.meet.calendar.MeetListViewModel
import app.model.Payload
import app.model2.BoardCollaborator
import app.model2.Board
import app.model2.UserBinder
import app.interactor.MyProfileInteractorImpl
import app.interactor.PresenceInteractor

import broadcast.BroadcastSender
import theme.ColorUtils
import app.binder2.MepCoreManager
import resource.Resource
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import app.insets.DeferringInsetsCallback
import app.insets.InsetsHelper
import parcel.ParcelUtils
import com.google.android.material.elevation.SurfaceColors

import java.util.Calendar

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Base activity for the project screen. It is also the ChatView handed to the view model by
 * attachView, and it listens to its own tab layout. onCreate must finish before the insets
 * callback, the bottom sheet callback or the tab listener fire, because they read lateinit fields
 * assigned there. Subclasses hook in through the open methods, which do nothing here.
 */
open class ProjectActivity : BaseActivity(), ChatView, TabLayout.OnTabSelectedListener {

    private lateinit var wsContainer: View
    protected lateinit var bottomDrawer: View
    private lateinit var toolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbar: MaterialToolbar
    protected lateinit var appBarLayout: AppBarLayout
    private lateinit var bsBehavior: BottomSheetBehavior<View>
    private lateinit var navigationDrawer: NavigationView
    protected lateinit var drawerLayout: DrawerLayout
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private lateinit var badgeNavigationDrawable: BadgeDrawable
    private lateinit var headerView: View
    /**
     * Obtained through ViewModelProvider, so it outlives a configuration change. Its project and
     * tabIndex let a recreated activity restore the screen without loading the project again.
     */
    protected lateinit var viewModel: ProjectViewModel
    protected lateinit var emptyViewStub: ViewStub
    private lateinit var meetListViewModel: MeetListViewModel

    private lateinit var chatTab: TabLayout.Tab
    private lateinit var docsTab: TabLayout.Tab
    /**
     * Null until addMeetTab runs. The meet tab only exists when meetings are enabled or the meet
     * view model reports sessions.
     */
    private var meetTab: TabLayout.Tab? = null
    private lateinit var tabs: TabLayout

    /**
     * Last insets handled by the insets callback, null until the first dispatch. It is used to
     * drop repeated identical insets and is read by adjustAppBarLayout and computeBottomInset.
     */
    private var windowInsets: Insets? = null
    protected var workflowFragment: WorkflowDetailsFragment? = null
        private set
    protected var chatFragment: BinderFragment? = null
        private set
    /**
     * Whether the toolbar is currently styled for a visible content scrim. The offset listener
     * compares against it, so notifyScrimVisibilityChange runs only when the state really changes.
     */
    private var scrimVisible = false
    private var button: Button? = null
    private lateinit var mToolbarWorkspaceTitle: AppCompatTextView
    private lateinit var mToolbarWorkspaceSubtitle: AppCompatTextView
    private lateinit var mToolbarWorkspaceCover: MXCoverView
    private var headerLayout: ConstraintLayout? = null
    private lateinit var headerViewHelper: ProjectHeaderHelper
    /**
     * Feed to open after resume. It is read from the "feed_id" extra in onCreate and set back to
     * an empty string once onPostResume has posted openFeed.
     */
    private var pendingFeedId: String? = ""

    /**
     * Resolved from the toolbar's theme on first use, so it must not be read before onCreate
     * assigns toolbar.
     */
    private val toolbarIconColor: Int by lazy {
        ColorUtils.getColor(toolbar, R.attr.toolbarIconColor)
    }

    /**
     * Updates the badge on the drawer toggle. A broadcast without the count extra sets the badge
     * to 0.
     */
    private val unreadCountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED" == intent.action) {
                updateNavigationBadge(intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0))
            }
        }
    }

    /**
     * Shows the unarchived message as a snackbar, raised by computeBottomInset so it stays above
     * the navigation bar and the collapsed sheet. The external wording is used only when a project
     * is loaded and is external.
     */
    private val unarchivedTextReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.belrazo.action.SHOW_UNARCHIVED_TEXT" == intent.action) {
                val decorView = window.decorView
                val project = viewModel.project
                val type =
                    if (project != null && project.isExternal) R.string.external_unarchived else R.string.workspace_unarchived
                SnackbarUtils.showSnackbarWithOffset(decorView, type, Snackbar.LENGTH_SHORT, computeBottomInset())
            }
        }
    }

    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // nothing
        }

        // Keeps tab selection, app bar scrolling and the chat badge in step with the sheet. Other
        // states, such as dragging, settling or hidden, are ignored.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    // While the sheet is expanded, the app bar is pinned so that scrolling inside
                    // the sheet doesn't collapse the header.
                    setScrollingEnabledForExpanded()
                    // Restores the tab saved by onTabSelected. If no tab was saved and none is
                    // selected, the first (chat) tab is chosen. selectTab calls onTabSelected
                    // again, which saves the index and finds the sheet already expanded.
                    if (viewModel.tabIndex != -1) {
                        tabs.selectTab(tabs.getTabAt(viewModel.tabIndex))
                    } else if (tabs.selectedTabPosition == -1) {
                        tabs.selectTab(tabs.getTabAt(0))
                    }
                }

                // Collapsing hides the keyboard, lets the app bar scroll again, refreshes the chat
                // badge and rebuilds the tabs. The tabs are re-added unselected, so no tab stays
                // selected while the sheet is collapsed.
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    UiUtils.hideKeyboard(this@ProjectActivity)
                    // enable scrolling
                    enableScrolling(true)
                    updateChatBadge()

                    resetTabSelection()
                }
            }
        }

        private fun setScrollingEnabledForExpanded() {
            enableScrolling(false)
        }
    }

    /**
     * Runs on every app bar offset change. The header row shows once the bar is at least 80%
     * collapsed. With totalScrollRange 500, an offset of -400 gives 0.8 (shown) and -390 gives
     * 0.78 (hidden). With a range of 0 and an offset of 0, the float division gives NaN, and the
     * row stays hidden.
     */
    private val offsetChangedListener =
        AppBarLayout.OnOffsetChangedListener { appBarLayout: AppBarLayout, verticalOffset: Int ->
            // update header layout visibility
            val collapsedRatio = abs(verticalOffset)
                .toFloat() / appBarLayout.totalScrollRange
            if (collapsedRatio >= 0.8) {
                headerLayout?.visibility = View.VISIBLE
            } else {
                headerLayout?.visibility = View.INVISIBLE
            }

            // Fully expanded counts as no scrim and fully collapsed as scrim. In between, the
            // scrim counts as shown only when its drawable is fully opaque. In each case the
            // toolbar is restyled only if the result differs from scrimVisible.
            if (verticalOffset == 0) {
                if (this.scrimVisible) {
                    notifyScrimVisibilityChange(false)
                    this.scrimVisible = false
                }
            } else if (abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                if (!this.scrimVisible) {
                    notifyScrimVisibilityChange(true)
                    this.scrimVisible = true
                }
            } else {
                val contentScrimVisible = isContentScrimVisible()
                if (contentScrimVisible != this.scrimVisible) {
                    Log.d(
                        "AbsProjectActivity",
                        "onStateChanged: the visibility of content scrim is changed. new value is $contentScrimVisible"
                    )
                    notifyScrimVisibilityChange(contentScrimVisible)
                    this.scrimVisible = contentScrimVisible
                }
            }
        }

    /**
     * Fallback peek height of 72dp, used while tabs has not been measured yet (height 0).
     */
    private val defaultTabHeight: Int by lazy {
        UiUtils.dpToPx(this, 72f)
    }

    /**
     * Hook called in onCreate after the layout is set but before the receivers, view models and
     * views are wired. At that point emptyViewStub is the only protected lateinit field already
     * assigned.
     */
    open fun onPreCreate() {
        // override it
    }

    /**
     * Hook called by showProject after the header is cleared and before it is refreshed and the
     * fragments are attached.
     */
    open fun onProjectBound(project: UserBinder) {
        // override it
    }

    /**
     * Hook called at the end of showProject, after the fragments are attached and the view model
     * has been given this view.
     */
    open fun onProjectUpdated(project: UserBinder) {
        // override it
    }

    /**
     * Hook called at the end of each insets dispatch that changed the insets, after this class has
     * applied its paddings, margins and sheet sizes.
     */
    open fun onWindowInsetsApplied(view: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        // override it
    }

    /**
     * Hook called from onCreate only on tablet layouts, after the drawer indicator has been
     * enabled.
     */
    open fun setupDrawerForTablet() {
        // override it
    }

    /**
     * Order matters here. The layout is set before any findViewById, the view model exists before
     * the observers and listeners that read it, and the views are bound before the insets listener
     * is installed, because its callback uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // draw the content behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        super.setContentView(R.layout.activity_project)

        val stub = findViewById<ViewStub>(R.id.empty_view_stub)!!
        emptyViewStub = stub

        onPreCreate()

        // register broadcast receivers
        var filter = IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED")
        // Both receivers are registered with BroadcastSender here and unregistered in onDestroy.
        BroadcastSender.getInstance(this).registerReceiver(unreadCountReceiver, filter)

        // archiving text receiver
        filter = IntentFilter("com.belrazo.action.SHOW_UNARCHIVED_TEXT")
        BroadcastSender.getInstance(this).registerReceiver(unarchivedTextReceiver, filter)

        // init view model
        viewModel = ViewModelProvider(this).get(
            ProjectViewModel::class.java
        )

        // Only COMPLETED results reach showProject. onDestroy resets this value to IDLE, so an
        // observer added later doesn't get the old COMPLETED result replayed.
        viewModel.projectResult.observe(
            this, FunctionObserver<Resource<UserBinder>> { result: Resource<UserBinder> ->
                if (result.status == Resource.ResourceStatus.COMPLETED) {
                    showProject(result.data)
                } else {
                    Log.d("AbsProjectActivity", "onCreate: ignore it!")
                }
            }
        )
        meetListViewModel =
            ViewModelProvider(this).get(MeetListViewModel::class.java)
        // Each completed load of today's, created or updated meetings recomputes the meet badge
        // count, which badgeCount then passes to showMeetBadge.
        meetListViewModel.badgeCount.observe(
            this, FunctionObserver<Int> { unreadCount: Int -> this.showMeetBadge(unreadCount) }
        )
        meetListViewModel.todaysMeets.observe(
            this,
            FunctionObserver<Resource<List<UserBinder>>> { it ->
                if (it.status == Resource.ResourceStatus.COMPLETED) {
                    meetListViewModel.refreshMeetBadgeCount()
                }
            }
        )
        meetListViewModel.createdMeets.observe(
            this,
            FunctionObserver<Resource<List<UserBinder>>> { it ->
                if (it.status == Resource.ResourceStatus.COMPLETED) {
                    meetListViewModel.refreshMeetBadgeCount()
                }
            }
        )
        meetListViewModel.updatedMeets.observe(
            this,
            FunctionObserver<Resource<List<UserBinder>>> { it ->
                if (it.status == Resource.ResourceStatus.COMPLETED) {
                    meetListViewModel.refreshMeetBadgeCount()
                }
            }
        )

        drawerLayout = findViewById<DrawerLayout>(R.id.drawer)!!
        Log.d("AbsProjectActivity", "onCreate: set LOCK_MODE_LOCKED_CLOSED")
        // The drawer starts locked closed, and this class never unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        navigationDrawer = findViewById<NavigationView>(R.id.navigation_drawer)!!
        appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)!!
        toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)!!
        toolbarLayout.setContentScrimColor(SurfaceColors.SURFACE_2.getColor(this))
        // The app bar itself can be dragged only while the project is not active. canDrag is
        // checked on each drag attempt, so the rule follows the current project state.
        val appBarBehavior = AppBarLayout.Behavior().apply {
            setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(p0: AppBarLayout): Boolean = !viewModel.isProjectActive()
            })
        }
        (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).setBehavior(appBarBehavior)

        toolbar = findViewById<MaterialToolbar>(R.id.ws_toolbar)!!
        super.setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        // The toggle keeps the navigation icon in step with the drawer. Its arrow drawable is
        // swapped for a BadgeDrawable so that updateNavigationBadge can draw the unread count on
        // it.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer,  /* Open drawer description */
            R.string.navigation_drawer
        )
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        badgeNavigationDrawable =
            BadgeDrawable(this, R.drawable.ic_drawer_menu)
        actionBarDrawerToggle.setDrawerArrowDrawable(badgeNavigationDrawable)

        headerView = findViewById<View>(R.id.header)!!
        val topView = findViewById<ViewGroup>(R.id.top_bar)!!
        // Clicks on the member area of the header open the member list.
        headerViewHelper = ProjectHeaderHelper(this, topView)
        { this.openMemberList() }
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener)

        bottomDrawer = findViewById<View>(R.id.bottom_drawer)!!
        bsBehavior = BottomSheetBehavior.from(bottomDrawer)
        bsBehavior.addBottomSheetCallback(bottomSheetCallback)

        tabs = findViewById<TabLayout>(R.id.tabs)!!
        tabs.addOnTabSelectedListener(this)
        wsContainer = findViewById<View>(R.id.ws_container)!!
        val bottomSpace = findViewById<View>(R.id.bottom_space)!!
        // deliver insets/padding to children of the view tree
        val insetsApplier = DeferringInsetsCallback(
            InsetsHelper.isEdgeToEdge(drawerLayout),
            WindowInsetsCompat.Type.systemBars(),
            WindowInsetsCompat.Type.ime()
        ) { v: View, windowInsets: WindowInsetsCompat, insets: Insets ->
            Log.d("AbsProjectActivity", "onCreate: insets=$insets")
            // Repeated identical insets are dropped, so layout params aren't reset on every pass.
            // Otherwise the insets are stored first, because adjustAppBarLayout, called right
            // after, reads them with !!.
            if (this@ProjectActivity.windowInsets == insets) {
                Log.d("AbsProjectActivity", "onCreate: window insets not changed, ignore it.")
                return@DeferringInsetsCallback WindowInsetsCompat.CONSUMED
            }

            // save window insets
            this@ProjectActivity.windowInsets = insets

            // notify window insets updated
            adjustAppBarLayout()

            // The sheet content is padded by the bottom inset so it clears the navigation bar or
            // the keyboard.
            val drawer: View = bottomDrawer
            // drawer content area avoid the navigation bar
            drawer.setPadding(
                drawer.paddingLeft,
                drawer.paddingTop,
                drawer.paddingRight,
                insets.bottom
            )
            // On API 30 and later, the maximum sheet height is the window height minus the top and
            // bottom display cutout. For example, a 2400px tall window with a 100px top cutout
            // gives 2300.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val cutoutInsets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(
                        WindowInsets.Type.displayCutout()
                    )
                val cutoutWidth = cutoutInsets.right + cutoutInsets.left
                val cutoutHeight = cutoutInsets.top + cutoutInsets.bottom

                // Compute display size as defined by WindowMetrics class.
                val sizeWithoutCutOut = Size(
                    windowMetrics.bounds.width() - cutoutWidth,
                    windowMetrics.bounds.height() - cutoutHeight
                )
                bsBehavior.setMaxHeight(sizeWithoutCutOut.height)
            } else {
                // Older APIs start from heightPixels. If the real display height differs from the
                // getSize height, the real height minus the status bar is used instead; a real
                // height of 2400 with an 80px status bar gives 2320.
                val dm: DisplayMetrics = drawer.resources.displayMetrics
                // this excludes the status bar size
                var screenHeight = dm.heightPixels

                val point = Point()
                drawer.display.getRealSize(point)

                // compute the display size
                val point1 = Point()
                drawer.display.getSize(point1)

                if (point1.y != point.y) {
                    screenHeight = point.y - UiUtils.getStatusBarHeight(this@ProjectActivity)
                }
                bsBehavior.setMaxHeight(screenHeight)
            }

            // The workspace content gets the same bottom padding as the sheet, so it also clears
            // the navigation bar.
            val workspaceView2: View = wsContainer
            workspaceView2.setPadding(
                workspaceView2.paddingLeft,
                workspaceView2.paddingTop,
                workspaceView2.paddingRight,
                insets.bottom
            )

            // The navigation drawer is padded by the top inset and given the bottom inset as a
            // margin, so its items sit between the status bar and the navigation bar.
            val navigationView: View = navigationDrawer
            // add top inset as padding to the navigation drawer
            navigationView.setPadding(
                navigationView.paddingLeft,
                insets.top,
                navigationView.paddingRight,
                navigationView.paddingBottom
            )
            // keep the navigation drawer above the navigation bar
            val params: DrawerLayout.LayoutParams = navigationView.layoutParams as DrawerLayout.LayoutParams
            params.bottomMargin = insets.bottom
            navigationView.layoutParams = params

            // The peek height is the tab height (72dp before layout) plus the tabs' top margin
            // plus the bottom inset, so the tab row shows above the navigation bar. For example,
            // 144 + 16 + 48 = 208px.
            val tabHeight: Int
            if (tabs.height == 0) {
                tabHeight = defaultTabHeight
            } else {
                tabHeight = tabs.height
            }
            bsBehavior.setPeekHeight(
                tabHeight
                        + (tabs.layoutParams as ConstraintLayout.LayoutParams).topMargin
                        + insets.bottom
            )
            // The spacer height is the bottom inset plus the bottom_space_height dimension.
            bottomSpace.layoutParams.height = insets.bottom +
                    resources.getDimensionPixelSize(R.dimen.bottom_space_height)

            // The subclass hook sees the new insets only after all of this class's adjustments are
            // done.
            onWindowInsetsApplied(v, windowInsets, insets)
            WindowInsetsCompat.CONSUMED
        }

        // The same callback is installed for inset animations and for applied insets, so both
        // routes reach the sizing code above.
        ViewCompat.setWindowInsetsAnimationCallback(drawerLayout, insetsApplier)
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, insetsApplier)

        val actionBarDrawerToggle = actionBarDrawerToggle
        // Tablets show the drawer indicator and let a subclass set up the drawer. Phones show a
        // back arrow whose click finishes the activity.
        if (DialogUtils.isTabletLayout()) {
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true)
            setupDrawerForTablet()
        } else {
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false)
            actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_back)
            actionBarDrawerToggle.setToolbarNavigationClickListener(View.OnClickListener { view: View? -> this.finish() })
        }
        // Seeds the drawer badge with the current count. Later values arrive through
        // unreadCountReceiver.
        updateNavigationBadge(AppContext.getUnreadCount())

        // The upgrade button is looked up as nullable, and the click listener is attached only if
        // it is found.
        button = findViewById<Button>(R.id.btn_upgrade)
        button?.setOnClickListener(
            View.OnClickListener { view: View? ->
                this.openAccountSettings()
            }
        )

        // A first launch opens the project carried in the "UserBinderVO" extra. After recreation
        // the view model still holds the project, so it is shown directly instead of waiting for a
        // new result.
        if (savedInstanceState == null) {
            intent?.run {
                val vo: UserBinderVO? =
                    ParcelUtils.unwrap<UserBinderVO?>(this.getParcelableExtra("UserBinderVO"))
                if (vo != null) {
                    viewModel.openPrimaryProject(vo.toUserBinder())
                }
            }
        } else {
            viewModel.project?.let {
                showProject(it)
            }
        }

        // check if we need to open feed after post onResume
        pendingFeedId = intent.getStringExtra("feed_id")
        // The sheet is expanded after 100ms when "feed_id" is non-empty and not "0", so the feed
        // opens inside a visible sheet. The feed itself is opened from onPostResume.
        if (!TextUtils.isEmpty(pendingFeedId) && "0" != pendingFeedId) {
            Handler(Looper.getMainLooper())
                .postDelayed({ bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED) }, 100)
        }
    }

    /**
     * Posts openFeed for any non-empty pending id ("0" is not excluded here), then clears the id
     * so later resumes do nothing. The post delays the call until after this resume pass.
     */
    override fun onPostResume() {
        if (!TextUtils.isEmpty(pendingFeedId)) {
            Handler().post(Runnable {
                pendingFeedId?.let { viewModel.openFeed(it) }
                pendingFeedId = ""
            })
        }

        super.onPostResume()
    }

    /**
     * Binds a loaded project. Board-type projects get the workflow fragment in ws_container and
     * the chat fragment in fragment_chat. Other projects are opened as a plain chat. The toolbar
     * views are looked up here, so every method that uses them depends on this having run.
     */
    private fun showProject(project: UserBinder) {
        Log.d("AbsProjectActivity", "showProject: ")
        findViews()

        // The sheet is collapsed first, so the new project starts with the chat area closed.
        if (bsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        // clear fields
        headerViewHelper.clear()

        onProjectBound(project)
        headerViewHelper.refresh()

        if (project.isBoardType100) {
            // show project workflow and chat fragment
            val bundle = Bundle()
            // Both fragments get this same Bundle: the launching intent's extras, the
            // decorFitsSystemWindows flag and the project wrapped as "UserBinderVO".
            // finish_on_deleted is set to false only on tablets.
            if (intent != null) {
                bundle.putAll(intent.extras)
            }

            bundle.putBoolean(
                "decorFitsSystemWindows",
                false
            )
            if (DialogUtils.isTabletLayout()) {
                bundle.putBoolean("finish_on_deleted", false)
            }

            // pass user board as argument
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(project)
            bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO))

            // The meet view model is tied to the current board before the badge count is refreshed
            // at the end.
            meetListViewModel.initBinder(viewModel.board)

            // find workflow fragment from fragment manager
            var fragment = supportFragmentManager.findFragmentByTag("fragment_workflow")
            workflowFragment = if (fragment is WorkflowDetailsFragment) {
                fragment
            } else {
                null
            }
            if (workflowFragment == null || viewModel.isProjectChanged) {
                val replace = workflowFragment != null
                workflowFragment = WorkflowDetailsFragment()
                workflowFragment!!.arguments = bundle

                if (replace) {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.ws_container, workflowFragment!!, "fragment_workflow")
                        .commit()
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .add(R.id.ws_container, workflowFragment!!, "fragment_workflow")
                        .commit()
                }
            }

            // find chat fragment from fragment manager
            fragment = supportFragmentManager.findFragmentById(R.id.fragment_chat)
            chatFragment = if (fragment is BinderFragment) {
                fragment
            } else {
                null
            }
            if (chatFragment == null || viewModel.isProjectChanged) {
                val replace: Boolean = chatFragment != null
                chatFragment = viewModel.createChatFragment()
                chatFragment?.arguments = bundle

                if (replace) {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_chat, chatFragment!!, "fragment_chat")
                        .commit()
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_chat, chatFragment!!, "fragment_chat")
                        .commit()
                }
            } else {
                viewModel.replaceChatFragment(chatFragment!!)
            }
            // Only board-type projects rebuild the tabs and make the bottom sheet visible.
            resetTabSelection()
            bottomDrawer.visibility = View.VISIBLE
        } else {
            // open chat directly
            Log.d("AbsProjectActivity", "showProject: not a project!")
            // Non-board projects open through OpenChat, and this screen is then refreshed
            // directly.
            OpenChat(this, null).openChat(project)
            refreshView()
        }
        // attachView hands this activity to the view model as its ChatView. After that, the badge
        // count is refreshed and the subclass hook and the client delegate are told about the
        // project.
        viewModel.attachView(this)
        meetListViewModel.refreshMeetBadgeCount()
        onProjectUpdated(project)
        (AppContext.getMepClientDelegate() as MEPClientDelegateImpl).onProjectShown(this)
    }

    /**
     * Looks up the toolbar title, subtitle and cover views. These lateinit fields stay unset until
     * the first showProject, so showTitle, showSubtitle and refreshCover need it to have run.
     */
    private fun findViews() {
        headerLayout = findViewById<ConstraintLayout>(R.id.header_layout)
        mToolbarWorkspaceCover = findViewById<MXCoverView>(R.id.thumbnail_view)!!
        mToolbarWorkspaceTitle = findViewById<AppCompatTextView>(R.id.tv_name)!!
        mToolbarWorkspaceSubtitle = findViewById<AppCompatTextView>(R.id.tv_description)!!
    }

    /**
     * Adds the chat and docs tabs, and the meet tab when meetings are enabled or sessions exist,
     * all unselected. The tab ids are 0, 1 and 3. onTabSelected finds the meet tab by its id and
     * the chat tab by its position.
     */
    private fun setupTabs() {
        // Chat tab at index 0
        chatTab = tabs.newTab().also { tab ->
            tab.setText(R.string.chat)
            tab.setId(0) // Add ID for tab selection check
            tab.setContentDescription(R.string.chat)
            tab.setIcon(R.drawable.ic_tab_chat)
            tabs.addTab(tab, false)
        }

        // Docs tab at index 1
        docsTab = tabs.newTab().also { tab ->
            tab.setText(R.string.docs)
            tab.setId(1)
            tab.setContentDescription(R.string.docs)
            tab.setIcon(R.drawable.ic_tab_docs)
            tabs.addTab(tab, false)
        }

        // Meet tab at index 2
        if (MepCoreManager.getInstance().sessionManager.connectionManager.isMeetEnabled
            || meetListViewModel.hasSessions()
        ) {
            addMeetTab()
        }
    }

    /**
     * Opens account settings for the current user. It is started from the upgrade button.
     */
    private fun openAccountSettings() {
        Log.d("AbsProjectActivity", "performAccountSettings: ")
        val account = MyProfileInteractorImpl.getInstance().currentUser
        startActivity(ProfileDetailsActivity.newAccountSettingsIntent(this, account))
    }

    /**
     * Show the workspace header in the collapsing toolbar layout
     */
    private fun bindHeader() {
        // The background loads asynchronously. Its callback repaints the top bar with the scrim
        // state current at that moment, not the state at request time.
        viewModel.board?.let { obj: Board ->
            headerViewHelper.loadBackground(obj) {
                refreshTopAppBar(this.scrimVisible)
            }
        }
    }

    /**
     * An active project hides the cover in both the header and the toolbar. Otherwise the binder
     * cover is shown, which requires viewModel.project to be non-null. When the board is known,
     * the header binds it and a folder cover is also requested for the same toolbar view.
     */
    private fun refreshCover() {
        val active: Boolean = viewModel.isProjectActive()

        if (active) {
            headerViewHelper.setCoverVisible(false)
            mToolbarWorkspaceCover.visibility = View.GONE
        } else {
            headerViewHelper.setCoverVisible(true)
            mToolbarWorkspaceCover.visibility = View.VISIBLE
            CoverLoader.loadBinderCoverSimple(mToolbarWorkspaceCover, viewModel.project!!)
        }
        viewModel.board?.let {
            headerViewHelper.bindBoard(it)
            CoverLoader.loadFolderCover(mToolbarWorkspaceCover, viewModel.board)
        }
    }

    /**
     * Adds the meet tab if meetings are allowed and it is not yet present, then refreshes the
     * badge count. If meetings are off and there are no sessions, it removes the tab from the
     * layout.
     */
    private fun updateMeetTab() {
        val enabled: Boolean =
            MepCoreManager.getInstance().sessionManager.connectionManager.isMeetEnabled
        if (enabled || meetListViewModel.hasSessions()) {
            if (meetTab == null) {
                addMeetTab()
                meetListViewModel.refreshMeetBadgeCount()
            }
        } else {
            // remove meet tab
            meetTab?.let {
                tabs.removeTab(it)
            }
        }
    }

    /**
     * Does nothing when there is no meet tab. Counts above 0 are shown on the badge. A count of 0
     * or less hides the badge and resets its number.
     */
    private fun showMeetBadge(unreadCount: Int) {
        Log.d("AbsProjectActivity", "showMeetBadge: unreadCount=$unreadCount")
        // set badge on tab
        meetTab?.getOrCreateBadge()?.let { badge ->
            if (unreadCount > 0) {
                badge.setVisible(true)
                badge.setNumber(unreadCount)
            } else {
                badge.setVisible(false)
                badge.setNumber(0)
            }
        }
    }

    /**
     * The scrim counts as visible only when it is fully opaque (alpha 255). A scrim that is still
     * fading counts as hidden.
     */
    private fun isContentScrimVisible(): Boolean {
        val drawable = toolbarLayout.contentScrim
        return drawable != null && drawable.alpha == 255
    }

    /**
     * When the scrim is shown, the status bar icons become dark and the toolbar icons take
     * toolbarIconColor. When it is hidden, refreshTopAppBar(false) restores white icons.
     */
    private fun notifyScrimVisibilityChange(visible: Boolean) {
        Log.d("AbsProjectActivity", "notifyScrimVisibilityChange: visible=$visible")
        if (visible) {
            setStatusBarLight(false)
            applyToolbarTint(toolbarIconColor)
        } else {
            refreshTopAppBar(false)
        }
    }

    private fun refreshPlaceholder() {
    }

    /**
     * An active project hides the subtitle. With no description, inbox projects show the inbox
     * label with an icon sized to the text size in pixels, and other projects show the workspace
     * label. With a description, that text is shown and any icon is removed. The header always
     * gets the raw description, even when it is empty or null.
     */
    private fun showSubtitle() {
        Log.d("AbsProjectActivity", "showSubtitle: ")
        val description: String? = viewModel.getBoardDescription()
        mToolbarWorkspaceSubtitle.visibility = if (viewModel.isProjectActive()) View.GONE else View.VISIBLE
        if (TextUtils.isEmpty(description)) {
            val project = viewModel.project
            if (project != null && project.isInbox) {
                mToolbarWorkspaceSubtitle.setText(R.string.inbox)
                val size = mToolbarWorkspaceSubtitle.textSize.roundToInt()
                val drawable: Drawable = AppContext.getDrawable(R.drawable.ic_inbox)
                drawable.setBounds(0, 0, size, size)
                mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            } else {
                mToolbarWorkspaceSubtitle.setText(R.string.workspace)
                mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        } else {
            mToolbarWorkspaceSubtitle.text = description
            mToolbarWorkspaceSubtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // set subtitle
        headerViewHelper.setSubtitle(description)
    }

    /**
     * Refreshes the header's member summary, the lock indicator and the workflow fragment's
     * members. It is called from refreshView and onTeamChanged.
     */
    private fun refreshMemberList() {
        Log.d("AbsProjectActivity", "refreshMemberList: ")
        val memberSummary = viewModel.buildMemberSummary()
        headerViewHelper.setMembers(memberSummary, isShowRoleTips())
        // show/hide lock state of binder
        headerViewHelper.showLockState(viewModel.hasSpecialMember())
        workflowFragment?.refreshMembers()
    }

    /**
     * The same display title goes to the toolbar and to the expanded header.
     */
    private fun showTitle() {
        Log.d("AbsProjectActivity", "showTitle: ")
        val title: String? = viewModel.getDisplayTitle()
        mToolbarWorkspaceTitle.text = title
        headerViewHelper.setTitle(title)
    }

    /**
     * Rebuilding the menu lets onCreateOptionsMenu reflect the newly loaded state.
     */
    override fun hideLoading() {
        invalidateOptionsMenu()
    }

    /**
     * Repaints everything that depends on the project and relies on findViews having run in
     * showProject. invalidateOptionsMenu comes last, so the menu sees the refreshed state.
     */
    override fun refreshView() {
        Log.d("AbsProjectActivity", "updateUI: ")
        showTitle()
        showSubtitle()
        refreshCover()
        bindHeader()
        refreshMemberList()
        refreshPlaceholder()
        updateMeetTab()

        invalidateOptionsMenu()
    }

    /**
     * syncState makes the toggle redraw its drawable with the new count.
     */
    private fun updateNavigationBadge(unread: Int) {
        badgeNavigationDrawable.setCount(unread)
        actionBarDrawerToggle.syncState()
    }

    /**
     * isLight describes the wanted icon color. appearanceLightStatusBars(true) gives dark icons,
     * so the value is inverted: passing true gives light status bar icons.
     */
    private fun setStatusBarLight(isLight: Boolean) {
        Log.d("AbsProjectActivity", "refreshStatusBar: ")
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.setAppearanceLightStatusBars(!isLight)
    }

    /**
     * With the scrim shown, the toolbar icons use toolbarIconColor and the status bar icons follow
     * its lightness. With it hidden, both use white, so the status bar icons stay light over the
     * header background. On API 23 and later, white is resolved with the activity theme.
     */
    private fun refreshTopAppBar(scrimVisible: Boolean) {
        Log.d(
            "AbsProjectActivity",
            "refreshTopAppBar: contentScrimVisible=$scrimVisible"
        )
        if (scrimVisible) {
            applyToolbarTint(toolbarIconColor)
            val isLightColor: Boolean = ColorUtils.isColorLight(toolbarIconColor)
            setStatusBarLight(isLightColor)
        } else {
            val color: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = resources.getColor(android.R.color.white, super.getTheme())
            } else {
                @Suppress("DEPRECATION")
                color = resources.getColor(android.R.color.white)
            }
            applyToolbarTint(color)

            val isLightColor: Boolean = ColorUtils.isColorLight(color)
            setStatusBarLight(isLightColor)
        }
    }

    /**
     * Moves the toolbar below the status bar and sets the scrim trigger to the top inset plus
     * 320dp; at 3x density with an 80px inset, that is 80 + 960 = 1040px. windowInsets is read
     * with !!, so this must run only after the insets callback has stored it.
     */
    private fun adjustAppBarLayout() {
        Log.d("AbsProjectActivity", "adjustAppBarLayout: ")
        val toolbar: MaterialToolbar = toolbar
        val params: CollapsingToolbarLayout.LayoutParams =
            toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
        windowInsets?.let { insets ->
            params.topMargin = insets.top
        }
        toolbar.layoutParams = params

        val toolbarLayout: CollapsingToolbarLayout = toolbarLayout
        toolbarLayout.setScrimVisibleHeightTrigger(
            windowInsets!!.top + UiUtils.dpToPx(
                this, 320f
            )
        )
    }

    /**
     * A positive value shows the badge with that number. Zero or less hides it and resets it to 0.
     * It is called when the sheet collapses and from onAcdUpdated.
     */
    private fun updateChatBadge() {
        val badge = chatTab.getOrCreateBadge()

        // update tab badge
        val chatUnreadCount: Int = viewModel.getProjectId()
        if (chatUnreadCount > 0) {
            badge.setVisible(true)
            badge.setNumber(chatUnreadCount)
        } else {
            badge.setVisible(false)
            badge.setNumber(0)
        }
    }

    /**
     * Reads the "extra_show_role_tips" launch extra and returns false when it is absent or there
     * is no intent.
     */
    private fun isShowRoleTips(): Boolean {
        intent?.run {
            return this.getBooleanExtra("extra_show_role_tips", false)
        }
        return false
    }

    /**
     * Builds the meet tab with themed badge colors and a 3-character limit, then appends it
     * unselected. meetTab points at the new tab from then on.
     */
    private fun addMeetTab() {
        meetTab = tabs.newTab()
        meetTab?.let {
            it.setText(R.string.meet)
            it.setId(3) // Set explicit ID for active tab
            it.setContentDescription(R.string.meet)
            it.setIcon(R.drawable.ic_tab_meet)

            it.getOrCreateBadge().setBackgroundColor(
                ColorUtils.getColor(
                    tabs,
                    R.attr.badgeBackgroundColor
                )
            )
            it.getOrCreateBadge().setBadgeTextColor(
                ColorUtils.getColor(
                    tabs,
                    R.attr.badgeTextColor
                )
            )
            it.getOrCreateBadge().setMaxCharacterCount(3)
            tabs.addTab(it, false)
        }
    }

    /**
     * Removing and re-adding all tabs clears the selection. setupTabs creates a new meet tab if
     * one is allowed.
     */
    private fun resetTabSelection() {
        Log.d("AbsProjectActivity", "resetTabSelection: ")
        tabs.removeAllTabs()
        setupTabs()
    }

    /**
     * SCROLL together with EXIT_UNTIL_COLLAPSED lets the header collapse down to the toolbar,
     * while 0 pins it. The params are set again so the change takes effect.
     */
    private fun enableScrolling(enable: Boolean) {
        Log.d(
            "AbsProjectActivity",
            "enableScrolling: enable=$enable"
        )
        val params = toolbarLayout.layoutParams as AppBarLayout.LayoutParams
        if (enable) {
            // enable scrolling
            params.setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            )
        } else {
            // disable scrolling
            params.setScrollFlags(0)
        }
        toolbarLayout.setLayoutParams(params)
    }

    /**
     * Bottom offset for snackbars: the bottom inset plus 112dp while the sheet is collapsed (at 2x
     * density with a 48px inset, 48 + 224 = 272px), and only the inset otherwise. Before any
     * insets arrive, the inset part is 0.
     */
    private fun computeBottomInset(): Int {
        return (if (this.windowInsets != null) this.windowInsets!!.bottom else 0) +
                (if (bsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    UiUtils.dpToPx(this, 112f) else 0)
    }

    /**
     * Tint the navigation icon and the overflow icon of top app bar using the given color
     */
    private fun applyToolbarTint(color: Int) {
        Log.d(
            "AbsProjectActivity",
            "setNavigationIconTint: color=$color"
        )
        // The multiplier 0xFF000000 has zero RGB, so the source color is wiped and the add color
        // supplies it. Each icon becomes a flat color while keeping its own alpha.
        val filter = LightingColorFilter(-0x1000000, color)

        // tint the drawer indicator when it is enabled
        if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
            actionBarDrawerToggle.getDrawerArrowDrawable()
                .colorFilter = filter
        } else {
            // still set the navigation icon tint
            toolbar.setNavigationIconTint(color)
        }

        // tint the overflow icon
        val overflowIcon = toolbar.overflowIcon
        // For a layered overflow icon only the first layer is tinted, and the icon is set again so
        // the toolbar uses the change.
        if (overflowIcon is LayerDrawable) {
            overflowIcon.getDrawable(0).colorFilter = filter
            toolbar.overflowIcon = overflowIcon
        } else {
            toolbar.overflowIcon?.colorFilter = filter
        }
    }

    /**
     * Does nothing until the board has loaded.
     */
    private fun openMemberList() {
        Log.d("AbsProjectActivity", "openMemberList: ")
        // Open manage member activity
        viewModel.board?.let {
            val board: Board = it
            startActivity(WorkspaceMembersActivity.createIntent(this, board.objectId))
        }
    }

    /**
     * Expands the sheet only when the board's last workflow has an active-step list that is empty
     * and the current user is internal. A null anywhere along that chain leaves the sheet as it
     * is.
     */
    fun ensureBottomSheetExpanded() {
        viewModel.board?.lastWorkflow?.activeSteps?.let { steps ->
            if (steps.isEmpty() && MyProfileInteractorImpl.getInstance().currentUser.isInternalUser) {
                bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
    }

    override fun updatePresence(data: PresenceInteractor.PresenceData?) {
        // override it
    }

    override fun onTeamChanged() {
        refreshMemberList()
    }

    /**
     * Opens the meet scheduler for the project with the given members. The start time is the
     * selected calendar's time, or 0 when no calendar is selected.
     */
    override fun showFilteredMembers(members: MutableList<BoardCollaborator?>?) {
        Log.d("AbsProjectActivity", "navigatorToScheduleMeet: ")
        val project: UserBinder? = viewModel.project
        val calendar: Calendar? = meetListViewModel.selectedCalendar
        Navigator.navigateToMeetSchedulerWithBinder(
            this,
            project,
            members,
            calendar?.timeInMillis ?: 0
        )
    }

    override fun showMembers(members: MutableList<BoardCollaborator?>?, binderObject: Board?) {
        navigateToMeetInvitees(this, viewModel.project, members, binderObject)
    }

    override fun showError() {
        Log.d("AbsProjectActivity", "showCallFailedAlert: ")
        UiUtils.showCallFailedDialog(this)
    }

    override fun showPreparing() {
        Log.d("AbsProjectActivity", "showAudioCallProgress: ")
        ActionMenuButton.showProgress(this, getString(R.string.starting_audio_call))
    }

    override fun showConnecting() {
        Log.d("AbsProjectActivity", "showStartMeetProgress: ")
        ActionMenuButton.showProgress(this, getString(R.string.starting_meet))
    }

    override fun showMeetId(sessionKey: String?) {
        Log.d("AbsProjectActivity", "navigateToMeet: sessionKey=$sessionKey")
        Navigator.navigateToLiveMeet(this, Bundle())
    }

    override fun showPeerMember(member: BoardCollaborator?) {
        navigateToAudioCall(this, member)
    }

    /**
     * Opens the call-now page of the project with the members as invitees (deleted board users are
     * left out) and the binder's title as the default topic.
     */
    private fun navigateToMeetInvitees(context: Context, project: UserBinder?, members: List<BoardCollaborator?>?, binder: Board?) {
        // Every parameter is optional; a missing project, member list or binder just leaves that
        // argument out. A non-null member list always adds "invitees", which is empty when every
        // member is null or deleted.
        val args = Bundle()
        if (project != null) {
            args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(project)))
        }
        if (members != null) {
            val invitees = ArrayList<EntityVO>()
            for (member in members) {
                if (member != null && !member.isBoardUserDeleted) {
                    invitees.add(BinderMemberVO().apply {
                        setObjectId(member.objectId)
                        setItemId(member.id)
                    })
                }
            }
            args.putParcelable("invitees", ParcelUtils.wrap(invitees))
        }
        if (binder != null) {
            args.putString("arg_default_meet_topic", BinderUtil.getDisplayTitle(binder))
        }
        Navigator.navigateToMeetCreate(context, args)
    }

    /** The audio call with the member has been started (it is the current call): its screen opens. */
    private fun navigateToAudioCall(context: Context, member: BoardCollaborator?) {
        Navigator.navigateToAudioCall(context, null, null)
    }

    override fun onMeetUpdated() {
        // override it
    }

    override fun setPresenceEnabled(showOrHide: Boolean) {
        // override it
    }

    /**
     * Snackbar duration -1 is Snackbar.LENGTH_SHORT. The offset keeps the message above the
     * navigation bar and the collapsed sheet, as in the other session callbacks.
     */
    override fun onSessionEnded() {
        SnackbarUtils.showSnackbarWithOffset(
            window.decorView,
            R.string.session_ended,
            -1,
            computeBottomInset()
        )
    }

    override fun onAcdAccepted() {
        // not show
    }

    override fun onRequestAccepted() {
        SnackbarUtils.showSnackbarWithOffset(
            window.decorView,
            R.string.request_accepted,
            -1,
            computeBottomInset()
        )
    }

    override fun resetState() {
    }

    override fun onSessionStarted() {
        SnackbarUtils.showSnackbarWithOffset(
            window.decorView,
            R.string.session_started,
            -1,
            computeBottomInset()
        )
    }

    override fun onBoardClosed() {
        SnackbarUtils.showSnackbarWithOffset(
            window.decorView,
            R.string.meet_ended,
            -1,
            computeBottomInset()
        )
    }

    override fun onConnectionLost() {
        // not show
    }

    override fun onCallRinging() {
    }

    override fun onJoinRequested() {
        // not show
    }

    /**
     * Inflates the project menu and decides which items stay visible. hasMenuItems records whether
     * any visible item is left.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        var hasMenuItems: Boolean

        // Clear the menu before inflating the menu items again.
        menu?.clear()

        menuInflater.inflate(R.menu.menu_project, menu)

        val item: MenuItem? = menu?.findItem(R.id.menu_settings)
        // Settings counts as a visible item unless the feature flag hides it.
        hasMenuItems =
            if (FeatureFlags.isChatSettingsHidden()) {
                item?.isVisible = false
                false
            } else {
                true
            }

        val participantsItem = menu?.findItem(R.id.menu_participants)
        val project = viewModel.project
        // Participants stays visible only when there is no project, no board, or the board's
        // isMyself2 holds, and BinderUtil.isNotRestricted is also false for the board. Otherwise
        // it is hidden.
        if ((project == null
                    || project.board == null
                    || project.board!!.isMyself2)
            && !BinderUtil.isNotRestricted(viewModel.board)
        ) {
            hasMenuItems = true
        } else {
            participantsItem?.isVisible = false
        }

        val overviewItem = menu?.findItem(R.id.menu_overview)
        val srProject = viewModel.project
        // For SR projects the overview item is titled mark_as_completed unless the status is 10 or
        // 20, in which case it reads mark_as_closed. It is hidden only at status 40. A null status
        // matches neither value, so it gets mark_as_completed and stays visible.
        if (srProject != null && srProject.isSr) {
            val statusVal: Int? = viewModel.board?.acdSrStatus?.toInt()

            if ((statusVal == null || statusVal != 20) && (statusVal == null || statusVal != 10)) {
                overviewItem?.setTitle(getString(R.string.mark_as_completed))
            } else {
                overviewItem?.setTitle(getString(R.string.mark_as_closed))
            }

            if (statusVal == null || statusVal != 40) {
                overviewItem?.isVisible = true
                hasMenuItems = true
            } else {
                overviewItem?.isVisible = false
            }
        } else {
            overviewItem?.isVisible = false
        }

        // edit workspace item
        val editItem = menu?.findItem(R.id.menu_edit)
        editItem?.setTitle(getString(R.string.edit))
        // Edit stays visible only when the last workflow is editable and
        // BinderUtil.isNotRestricted is false for the board.
        if (WorkflowUtil.isEditable(viewModel.board?.lastWorkflow) && !BinderUtil.isNotRestricted(
                viewModel.board
            )
        ) {
            hasMenuItems = true
        } else {
            editItem?.isVisible = (false)
        }

        // show icons in the overflow menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        MenuCompat.setGroupDividerEnabled(menu!!, true)
        Log.d(
            "AbsProjectActivity",
            "onCreateOptionsMenu: hasMenuItems=$hasMenuItems"
        )
        // The menu is kept only when some item is left and the project is not active. Otherwise it
        // is cleared and super decides the return value.
        if (hasMenuItems && !viewModel.isProjectActive()) {
            return true
        }

        menu.clear()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The result is reset to IDLE because the view model outlives this activity. Otherwise a new
     * activity's observer would get the old COMPLETED value replayed, while onCreate already shows
     * the cached project itself.
     */
    override fun onDestroy() {
        viewModel.projectResult.removeObservers(this)
        viewModel.projectResult.setValue(Resource<UserBinder>(Resource.ResourceStatus.IDLE))

        // unregister broadcast receivers
        BroadcastSender.getInstance(this)
            .unregisterReceiver(unreadCountReceiver)
        BroadcastSender.getInstance(this)
            .unregisterReceiver(unarchivedTextReceiver)

        // The sheet callback and the header helper are released here, together with the receivers
        // above.
        bsBehavior.removeBottomSheetCallback(bottomSheetCallback)
        headerViewHelper.release()

        super.onDestroy()
    }

    /**
     * The tab and offset listeners are removed when the window detaches, not in onDestroy.
     */
    public override fun onDetachedFromWindow() {
        tabs.removeOnTabSelectedListener(this)

        appBarLayout.removeOnOffsetChangedListener(offsetChangedListener)

        super.onDetachedFromWindow()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are also forwarded to the chat fragment, if one is attached.
        chatFragment?.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Saves the selected position so it can be restored after a collapse, and switches the view
     * model's tab, using 0 for a null tab. The meet tab (id 3) broadcasts "action_reset_today" and
     * starts the meet timer. The tab at position 0 posts a Payload to EventBus.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        Log.d("AbsProjectActivity", "onTabSelected: ")
        viewModel.tabIndex = tabs.selectedTabPosition
        // switch tab
        viewModel.switchTab(tab?.position ?: 0)

        tab?.run {
            if (this.id == 3) {
                val intent = Intent("action_reset_today")
                BroadcastSender.getInstance(this@ProjectActivity).sendBroadcast(intent)
                meetListViewModel.startTimer()
            }

            // chat tab
            if (this.position == 0) {
                Log.d(
                    "AbsProjectActivity",
                    "onTabSelected: chat tab is opened"
                )
                EventBus.getDefault().post(Payload(true, 219))
            }
        }


        // make sure the bottom sheet is expanded
        if (bsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            // Selecting a tab while the sheet is collapsed opens it. When the sheet is already
            // expanded nothing changes, so restoring a tab on expansion doesn't loop.
            bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Leaving the meet tab stops the timer started in onTabSelected.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.run {
            if (tab.id == 3) {
                meetListViewModel.stopTimer()
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        Log.d("AbsProjectActivity", "onTabReselected: ")
    }

    /**
     * Each handled item runs its action, and the result is always super's for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_members) {
            openMemberList()
        } else if (id == R.id.menu_settings) {
            // Settings and edit need a loaded project. Without one, they only log a warning.
            viewModel.project?.run {
                // Open chat setting
                OpenChatSetting(this@ProjectActivity, null, false)
                    .execute(this)
            }
            if (viewModel.project == null) {
                Log.w(
                    "AbsProjectActivity",
                    "onOptionsItemSelected: click settings menu, invalid user board!"
                )
            }
        } else if (id == R.id.menu_participants) {
            // Participants opens ParticipantPresenter in a stack activity, with the board copied
            // into a BinderObjectVO argument.
            val args = Bundle()
            val binderObject = BinderObjectVO()
            binderObject.copyFrom(viewModel.board)
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObject))
            UiUtils.startStackWithFragmentClass(
                this, MXStackActivity::class.java,
                ParticipantPresenter::class.java, args
            )
        } else if (id == R.id.menu_edit) {
            viewModel.project?.run {
                OpenChat.navigateToNewFlowStep(
                    this@ProjectActivity,
                    this,
                    intent.extras
                )
            }
            if (viewModel.project == null) {
                Log.w(
                    "AbsProjectActivity",
                    "onOptionsItemSelected: click edit menu, invalid board object!"
                )
            }
        } else if (id == R.id.menu_overview) {
            // Status 30 updates the SR status at once. Any other status, or no project, asks for
            // confirmation before the same update.
            val project = viewModel.project
            if (project != null && project.acdSrStatus.toInt() == 30) {
                // Mark as closed
                viewModel.updateSRBinderStatus()
            } else {
                // Ask for confirmation of Marked as closed
                MaterialAlertDialogBuilder(this)
                    .setTitle(AppContext.getResourceString(R.string.close_request_title))
                    .setMessage(
                        AppContext.getResourceString(
                            R.string.close_request_message
                        )
                    )
                    .setNegativeButton(AppContext.getResourceString(R.string.cancel), null)
                    .setPositiveButton(
                        AppContext.getResourceString(R.string.mark_as_closed),
                        DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                            // Mark as closed
                            viewModel.updateSRBinderStatus()
                        }).show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the chat tab badge.
     */
    override fun onAcdUpdated() {
        updateChatBadge()
    }
}
