/*
 * Runs the co-browse screen. It embeds the provider's content view, shows who is in control, and
 * offers pen, arrow, erase-all and tabs controls. The CoBrowsePresenterImpl made in onCreate holds
 * the meeting state. The fragment sends tool types and controller choices to it and receives
 * showRosterController and onMeetingTypeChanged calls back. The presenter is initialized and
 * cleaned up with the fragment, but attached and detached with the view, so those calls only
 * arrive while views are bound. selectedTool records the highlighted tool button and is shared by
 * the click handlers and the presenter callbacks through setSelectedTool.
 */
package com.belrazo.binder.ui.meet

import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.interactor.AppContext
import app.media2.DisplayNames
import app.media2.SnackbarUtils
import app.page.BaseFragment
import app.res.R
import app.model2.SessionParticipant as SessionRoster
import com.belrazo.binder.ui.common.AlertDialogFragment as AppDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.snackbar.Snackbar

class CoBrowseFragment : BaseFragment(), LiveMeetingPresenter {

    private lateinit var container: CoordinatorLayout

    private lateinit var presenterGroup: View
    private lateinit var presenterName: TextView
    private lateinit var presenterDropdown: ImageView

    private lateinit var viewerGroup: View
    private lateinit var viewerName: TextView

    /**
     * The highlighted tool button, or null when no tool is active; it changes only through
     * setSelectedTool, so at most one button is highlighted at a time.
     */
    private var selectedTool: ImageView? = null
    private lateinit var penButton: ImageView
    private lateinit var arrowButton: ImageView
    private lateinit var eraserButton: ImageView
    private lateinit var tabsButton: ImageView

    /**
     * Set in onCreate, so it exists before any view callback uses it.
     */
    private lateinit var presenter: LiveMeetingView

    /**
     * Reads the top edge of the window's visible display frame, the area not covered by system
     * decorations; onViewCreated uses it as the content container's top margin.
     */
    private fun getVisibleTop(): Int {
        val rect = Rect()
        requireActivity()
            .window
            .decorView
            .getWindowVisibleDisplayFrame(rect)
        return rect.top
    }

    /**
     * Toggles the highlight. With the pen highlighted, passing the arrow draws the pen normal,
     * highlights the arrow and stores it; passing the arrow again draws it normal and leaves
     * selectedTool null.
     */
    private fun setSelectedTool(button: ImageView) {
        val current = selectedTool
        if (current == button) {
            // unselect the button
            applyToolSelection(button, false)
            selectedTool = null
        } else {
            if (current != null) {
                // unselect old selection
                applyToolSelection(current, false)
            }
            // select the new button
            applyToolSelection(button, true)
            selectedTool = button
        }
    }

    /**
     * selectedTool is read before setSelectedTool changes it, so the type sent matches the toggle
     * about to happen: if the pen is already selected it sends 0 and un-highlights the pen,
     * otherwise it sends 1 and highlights it.
     */
    private fun onPenClick(v: View) {
        val current = selectedTool
        // type 0 turns the active tool off
        presenter.setMeetingType((if (current == penButton) 0 else 1))
        setSelectedTool(penButton)
    }

    /**
     * Same toggle as the pen with type 2; choosing the arrow while the pen is active sends 2 and
     * moves the highlight from pen to arrow.
     */
    private fun onArrowClick(v: View) {
        val current = selectedTool
        presenter.setMeetingType((if (current == arrowButton) 0 else 2))
        setSelectedTool(arrowButton)
    }

    /**
     * The eraser never becomes the selected tool; it only asks for confirmation, and the erase
     * itself is sent from onDialogResult.
     */
    private fun onEraserClick(v: View) {
        showEraseAllDialog()
    }

    /**
     * Opens ItemTitles in a new MXStackActivity stack with no arguments; the button is enabled
     * only while the local user is in control, as set in showRosterController.
     */
    private fun onTabsClick(v: View) {
        UiUtils.startStackWithFragment(activity, MXStackActivity::class.java, ItemTitles::class.java.name, null)
    }

    private fun onPresenterDropdownClick(v: View) {
        showPresenterMenu()

        // Flips the dropdown arrow while the menu is open; onPresenterMenuDismiss turns it back.
        presenterDropdown.rotation = 180f
    }

    private fun showEraseAllDialog() {
        // Does nothing when the fragment is no longer attached to an activity.
        val activity = activity ?: return

        val builder = AppDialog.Builder(activity)
        builder.setTitle(R.string.erase_all_title)
            .setMessage(R.string.erase_all_message)
            .setPositiveButton(R.string.erase_all_confirm, this, AppContext.getColor(R.color.erase_all_button))
            .setNegativeButton(R.string.cancel, this)
        // This tag is what onDialogResult matches to recognise the confirmation.
        showDialog(builder.build(), "erase_all_dialog")
    }


    /**
     * Builds the controller picker, anchored to the presenter group, from a freshly sorted roster
     * list. Each item's id is its index in that list, and the same list instance goes to the click
     * listener, so ids and rosters stay aligned. The local user gets the "myself" label and the
     * current controller gets a check mark, so both apply when the local user is in control.
     */
    private fun showPresenterMenu() {
        val context = requireContext()
        val menu = PopupMenu(context, presenterGroup)
        val menuItems = menu.menu
        val rosters = presenter.getRosters()
        val selectedRoster = presenter.getSelectedRoster()
        for (i in 0 until rosters.size) {
            val roster = rosters[i]
            var name = DisplayNames.userFullName(roster)
            if (roster.isMyself2) {
                name = getString(R.string.roster_name_myself, name)
            }
            if (roster.id == selectedRoster.id) {
                name = "✓ $name"
            }
            menuItems.add(Menu.NONE, i, Menu.NONE, name)
        }

        menu.setOnMenuItemClickListener { item -> onRosterMenuItemClick(rosters, item) }

        menu.setOnDismissListener { popup -> onPresenterMenuDismiss(popup) }

        menu.show()
    }

    private fun onRosterMenuItemClick(
        rosters: List<SessionRoster>,
        item: MenuItem
    ): Boolean {
        // itemId indexes the list captured when the menu was built, so roster changes after
        // showing the menu cannot shift it.
        val roster = rosters[item.itemId]
        presenter.showRosterDetail(roster)
        return true
    }

    private fun onPresenterMenuDismiss(popup: PopupMenu) {
        // reset rotation
        presenterDropdown.rotation = 0f
    }

    /**
     * Called by the presenter on attach without tips, and with tips when the provider reports a
     * new controller. When the local user controls, the tabs button is enabled and both labels
     * show the "myself" text; otherwise tabs are disabled and both labels show the controller's
     * full name.
     */
    override fun showRosterController(controller: SessionRoster, showTips: Boolean) {
        if (controller.isMyself2) {
            tabsButton.isEnabled = true
            presenterName.setText(R.string.cobrowse_controller_myself)
            viewerName.setText(R.string.cobrowse_controller_myself)
            if (showTips) {
                SnackbarUtils.showSnackbarFromResId(container, R.string.cobrowse_myself_in_control_tip, Snackbar.LENGTH_SHORT)
            }
        } else {
            tabsButton.isEnabled = false
            val name = DisplayNames.userFullName(controller)
            viewerName.text = name
            presenterName.text = name
            if (showTips) {
                SnackbarUtils.showSnackbar(
                    container,
                    getString(R.string.cobrowse_user_in_control_tip, name),
                    -1
                )
            }
        }

        // The visible group does not depend on the controller: isWaitingRoomShown alone chooses
        // the presenter group with its dropdown or the plain viewer label.
        if (presenter.isWaitingRoomShown()) {
            presenterGroup.visibility = View.VISIBLE
            viewerGroup.visibility = View.GONE
        } else {
            presenterGroup.visibility = View.GONE
            viewerGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Maps a provider type to a button: 1 pen, 2 arrow, 3 eraser, anything else none. Example:
     * with the pen highlighted, type 0 gives null, so setSelectedTool(pen) toggles the pen off;
     * type 2 moves the highlight to the arrow.
     */
    override fun onMeetingTypeChanged(type: Int) {
        val button = when (type) {
            1 -> penButton
            2 -> arrowButton
            3 -> eraserButton
            else -> null
        }
        val current = selectedTool
        // Without this guard, an echo of the type the user just chose would toggle the freshly
        // highlighted button off again.
        if (current == button) {
            return
        }
        setSelectedTool(button ?: current!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CoBrowsePresenterImpl(LiveMeetManager.getInstance().coBrowseProvider)
        // initialize registers the presenter on MeetEventBus; the matching cleanup runs in
        // onDestroy.
        presenter.initialize(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cobrowse, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs here rather than in onDestroyView, so the event-bus registration survives view
        // recreation.
        presenter.cleanup()
    }

    /**
     * Takes the content view out of this layout and points its MutableContextWrapper at the
     * application context, so it no longer refers to this activity once the view is gone;
     * onViewCreated switches it back. Detaching last stops the presenter calling into views that
     * no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        container.removeAllViews()
        val coBrowseContext = presenter.getRootView().context
        if (coBrowseContext is MutableContextWrapper) {
            coBrowseContext.baseContext = requireContext().applicationContext
        }
        presenter.detachView()
    }

    /**
     * Views are bound first and attachView is called last, because attachView immediately calls
     * showRosterController, which uses the name labels and groups.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolsBar = view.findViewById<ViewGroup>(R.id.cobrowse_tools_bar)
        toolsBar.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))
        container = view.findViewById<CoordinatorLayout>(R.id.cobrowse_content_group)!!

        penButton = view.findViewById<ImageView>(R.id.cobrowse_ctrl_pen)!!
        arrowButton = view.findViewById<ImageView>(R.id.cobrowse_ctrl_arrow)!!
        eraserButton = view.findViewById<ImageView>(R.id.cobrowse_ctrl_eraser)!!
        tabsButton = view.findViewById<ImageView>(R.id.cobrowse_ctrl_tabs)!!
        presenterGroup = view.findViewById<View>(R.id.cobrowse_presenter_presenter_group)!!
        presenterName = view.findViewById<TextView>(R.id.cobrowse_presenter_presenter_name)!!
        presenterDropdown = view.findViewById<ImageView>(R.id.cobrowse_presenter_dropdown)!!

        viewerGroup = view.findViewById<View>(R.id.cobrowse_viewer_presenter_group)!!
        viewerName = view.findViewById<TextView>(R.id.cobrowse_viewer_presenter_name)!!

        val coBrowseView = presenter.getRootView()
        val context = coBrowseView.context
        val activity = activity
        // Before the content view joins this activity's layout, its wrapper's base context is
        // switched to the activity; skipped when there is no wrapper or no activity.
        if (context is MutableContextWrapper && activity != null) {
            context.baseContext = activity
        }
        // Clears any earlier child so the content view is the container's only child, filling it
        // in both directions.
        container.removeAllViews()
        container.addView(
            coBrowseView, CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
            )
        )

        // The cast requires the container's parent to be a ConstraintLayout; a visible frame
        // starting at 63 pixels gives a 63-pixel top margin.
        val lp = container.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = getVisibleTop()
        container.layoutParams = lp

        // Add tools button
        applyToolSelection(penButton, false)
        penButton.setOnClickListener { v -> onPenClick(v) }
        applyToolSelection(arrowButton, false)
        arrowButton.setOnClickListener { v -> onArrowClick(v) }
        applyToolSelection(eraserButton, false)
        eraserButton.setOnClickListener { v -> onEraserClick(v) }
        tabsButton.setOnClickListener { v -> onTabsClick(v) }

        // Add presenter switcher
        presenterGroup.setOnClickListener { v -> onPresenterDropdownClick(v) }

        presenter.attachView(this)
    }

    override fun onDialogResult(dialog: AppDialog) {
        super.onDialogResult(dialog)

        // Type 3 is sent without touching the highlighted tool here; other dialogs get only the
        // base handling.
        if ("erase_all_dialog" == dialog.tag) {
            // Erase All
            presenter.setMeetingType(3)
        }
    }

    /**
     * Opens StartCoBrowseFragment in a new stack with open_url set to true.
     */
    override fun onWaitingRoomEmpty() {
        val args = Bundle()
        args.putBoolean("open_url", true)
        UiUtils.startStackWithFragment(
            activity, MXStackActivity::class.java, StartCoBrowseFragment::class.java.name, args
        )
    }

    companion object {

        /**
         * LightingColorFilter multiplies each RGB channel by the first color and adds the second,
         * so multiplying by black and adding a theme color paints every pixel that color while
         * alpha is kept. Unselected buttons show cobrowseToolForeground on cobrowseToolBackground;
         * selected buttons swap the two.
         */
        private fun applyToolSelection(button: ImageView, selected: Boolean) {
            val normalColorFilter =
                LightingColorFilter(Color.BLACK, MaterialColors.getColor(button, R.attr.cobrowseToolForeground))
            val highlightColorFilter =
                LightingColorFilter(Color.BLACK, MaterialColors.getColor(button, R.attr.cobrowseToolBackground))

            if (selected) {
                applyColorFilters(button, highlightColorFilter, normalColorFilter)
            } else {
                applyColorFilters(button, normalColorFilter, highlightColorFilter)
            }
        }

        /**
         * The filter on the ImageView tints its icon drawable, while the filter on its background
         * drawable tints the area behind it.
         */
        private fun applyColorFilters(
            button: ImageView,
            fg: ColorFilter,
            bg: ColorFilter
        ) {
            // foreground
            button.colorFilter = fg
            // background
            button.background.colorFilter = bg
        }
    }

}
