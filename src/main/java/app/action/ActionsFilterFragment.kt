/*
 * Presents a filter screen for actions and hands the chosen numeric codes back to the host
 * activity. It shows one checkable row for each action type the current group allows, plus two
 * pairs of ownership rows. Codes passed in under the "mSelectedItems" argument decide which rows
 * start checked. onViewCreated binds each row to an ActionFilterEntity carrying its code and adds
 * it to filterItems, the list that hasSelection, returnResult and onClearAllClick all walk. Every
 * click recomputes the apply button and the menu's clear-all button from the checked rows. Apply
 * finishes the activity with RESULT_OK and an int array extra named "result"; the up button
 * finishes it with RESULT_CANCELED.
 */
package app.action

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.binder2.MepCoreManager
import app.config.BooleanResourceCache
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.res.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout

/**
 * All thirteen rows share this fragment as their click listener, and onClick tells them apart by
 * view id.
 */
class ActionsFilterFragment : Fragment(), View.OnClickListener {

    /**
     * Codes received in onCreate; null when there are no arguments or the key is absent. It is
     * never changed afterwards, and it keeps apply enabled after every row is unchecked, so an
     * empty result can still be sent.
     */
    private var selectedTypes: IntArray? = null
    private lateinit var toolbar: Toolbar
    private lateinit var applyButton: MaterialButton
    /**
     * Assigned in onCreateOptionsMenu rather than onViewCreated, so setClearAllEnabled throws if
     * it is called before the menu has been created.
     */
    private lateinit var clearAllButton: Button
    /**
     * Insertion order here is the order of codes in the returned array, and hidden rows are
     * included.
     */
    private val filterItems = mutableListOf<ActionsFilterItemLayout>()

    private lateinit var typeTitleView: AppCompatTextView
    private lateinit var typeCardView: MaterialCardView
    private lateinit var acknowledgeFilter: ActionsFilterItemLayout
    private lateinit var approvalFilter: ActionsFilterItemLayout
    private lateinit var eSignFilter: ActionsFilterItemLayout
    private lateinit var fileRequestFilter: ActionsFilterItemLayout
    private lateinit var formRequestFilter: ActionsFilterItemLayout
    private lateinit var meetingRequestFilter: ActionsFilterItemLayout
    private lateinit var todoFilter: ActionsFilterItemLayout
    private lateinit var transactionFilter: ActionsFilterItemLayout
    private lateinit var integrationFilter: ActionsFilterItemLayout

    private lateinit var createByMeFilter: ActionsFilterItemLayout
    private lateinit var createByOthersFilter: ActionsFilterItemLayout
    private lateinit var assignedToMeFilter: ActionsFilterItemLayout
    private lateinit var assignedToOthersFilter: ActionsFilterItemLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu never runs and clearAllButton is never assigned.
        setHasOptionsMenu(true)
        if (arguments != null) {
            selectedTypes = requireArguments().getIntArray("mSelectedItems")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_actions_filter, menu)
        // the overview's Filters is not the filter page's
        menu.findItem(R.id.menu_filter)?.isVisible = false
        val customClearButtonItem = menu.findItem(R.id.menu_clear_all)
        // Clear all is a custom action view; either non-null assertion throws if the menu item has
        // no action view or the view lacks btn_menu.
        clearAllButton =
            customClearButtonItem.actionView!!.findViewById<Button>(R.id.btn_menu)!!
        clearAllButton.text = getText(R.string.clear_all)
        clearAllButton.setOnClickListener { onClearAllClick() }
        // The initial state follows the incoming codes rather than the checked rows; the two
        // differ only when no row carries a passed-in code.
        val enabled = selectedTypes != null && selectedTypes!!.isNotEmpty()
        setClearAllEnabled(enabled)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_actions_filter, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // No result Intent is attached here, so the caller receives no codes.
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById<Toolbar>(R.id.action_filter_toolbar)!!
        setupToolbar()
        applyButton = view.findViewById<MaterialButton>(R.id.actions_filter_apply)!!
        // Apply starts enabled only when codes were passed in, since otherwise nothing has been
        // chosen yet.
        applyButton.isEnabled = selectedTypes != null && selectedTypes!!.isNotEmpty()
        applyButton.setOnClickListener { returnResult() }

        // Each type item shows only when its group setting allows it. To-do also needs the
        // enable_todo feature flag, and meeting requests depend only on BinderActionUtil.
        val group =
            MepCoreManager.getInstance().sessionManager.currentGroup

        val isEnableAcknowledgement = group.isAcknowledgementEnabled
        val isEnableApproval = group.isApprovalEnabled
        val isEnableESign = group.isESignEnabled
        val isEnableFileRequest = group.isFileRequestEnabled
        val isEnableFormRequest = group.isFormEnabled
        val isEnableMeeting = BinderActionUtil.isFeatureEnabled()
        val isEnableTodo = group.isTodoShown && BooleanResourceCache.getInstance()
            .isEnabled(R.bool.enable_todo)
        val isEnableTransaction = group.isTransactionShown
        // The integration row shows when any one of these three integrations is enabled.
        val isEnableIntegration =
            group.isDocuSignEnabled || group.isJumioEnabled || group.isOtherIntegrationAppsEnabled

        // The array is only counted for dividers and the section's visibility; the rows below read
        // the individual flags, not the array by index.
        val supportedTypes = booleanArrayOf(
            isEnableAcknowledgement,
            isEnableApproval,
            isEnableESign,
            isEnableFileRequest,
            isEnableFormRequest,
            isEnableMeeting,
            isEnableTodo,
            isEnableTransaction,
            isEnableIntegration
        )
        // Every visible type item except the last one shows a divider
        var dividerCount = supportedTypes.count { it }
        typeTitleView = view.findViewById<AppCompatTextView>(R.id.filter_type_title)!!
        // With zero visible types the title and card are hidden, but the rows still sit in
        // filterItems and a passed-in code still leaves its row checked.
        typeTitleView.visibility = if (dividerCount > 0) View.VISIBLE else View.GONE
        typeCardView = view.findViewById<MaterialCardView>(R.id.type_card_layout)!!
        typeCardView.visibility = if (dividerCount > 0) View.VISIBLE else View.GONE

        acknowledgeFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_acknowledge)!!
        // A GONE row stays in filterItems, so if its code was passed in it remains checked and is
        // included by returnResult and hasSelection.
        acknowledgeFilter.visibility = if (isEnableAcknowledgement) View.VISIBLE else View.GONE
        filterItems.add(acknowledgeFilter)
        // Because of short-circuit evaluation, dividerCount is decremented only for visible rows.
        // With three visible types it goes 3>1 true, 2>1 true, 1>1 false, so only the last visible
        // row loses its divider.
        acknowledgeFilter.bind(
            ActionFilterEntity(
                getString(R.string.acknowledge),
                isTypeSelected(1),
                true,
                1
            ),
            isEnableAcknowledgement && dividerCount-- > 1
        )
        acknowledgeFilter.setOnClickListener(this)
        approvalFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_approval)!!
        approvalFilter.visibility = if (isEnableApproval) View.VISIBLE else View.GONE
        filterItems.add(approvalFilter)
        approvalFilter.bind(
            ActionFilterEntity(
                getString(R.string.approval),
                isTypeSelected(2),
                true,
                2
            ),
            isEnableApproval && dividerCount-- > 1
        )
        approvalFilter.setOnClickListener(this)
        eSignFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_esign)!!
        eSignFilter.visibility = if (isEnableESign) View.VISIBLE else View.GONE
        filterItems.add(eSignFilter)
        eSignFilter.bind(
            ActionFilterEntity(
                getString(R.string.esign),
                isTypeSelected(3),
                true,
                3
            ),
            isEnableESign && dividerCount-- > 1
        )
        eSignFilter.setOnClickListener(this)
        fileRequestFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_file_request)!!
        fileRequestFilter.visibility = if (isEnableFileRequest) View.VISIBLE else View.GONE
        filterItems.add(fileRequestFilter)
        fileRequestFilter.bind(
            ActionFilterEntity(
                getString(R.string.file_request__full),
                isTypeSelected(4),
                true,
                4
            ),
            isEnableFileRequest && dividerCount-- > 1
        )
        fileRequestFilter.setOnClickListener(this)
        formRequestFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_form_request)!!
        formRequestFilter.visibility = if (isEnableFormRequest) View.VISIBLE else View.GONE
        filterItems.add(formRequestFilter)
        // Codes do not follow row order: form request is 12 and integration is 14, while meeting
        // request through transaction are 5 to 7.
        formRequestFilter.bind(
            ActionFilterEntity(
                getString(R.string.Form),
                isTypeSelected(12),
                true,
                12
            ),
            isEnableFormRequest && dividerCount-- > 1
        )
        formRequestFilter.setOnClickListener(this)
        meetingRequestFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_meeting_request)!!
        meetingRequestFilter.visibility = if (isEnableMeeting) View.VISIBLE else View.GONE
        filterItems.add(meetingRequestFilter)
        meetingRequestFilter.bind(
            ActionFilterEntity(
                getString(R.string.meeting_request),
                isTypeSelected(5),
                true,
                5
            ),
            isEnableMeeting && dividerCount-- > 1
        )
        meetingRequestFilter.setOnClickListener(this)
        todoFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_todo)!!
        todoFilter.visibility = if (isEnableTodo) View.VISIBLE else View.GONE
        filterItems.add(todoFilter)
        todoFilter.bind(
            ActionFilterEntity(
                getString(R.string.todo),
                isTypeSelected(6),
                true,
                6
            ),
            isEnableTodo && dividerCount-- > 1
        )
        todoFilter.setOnClickListener(this)
        transactionFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_transaction)!!
        transactionFilter.visibility = if (isEnableTransaction) View.VISIBLE else View.GONE
        filterItems.add(transactionFilter)
        transactionFilter.bind(
            ActionFilterEntity(
                getString(R.string.transaction),
                isTypeSelected(7),
                true,
                7
            ),
            isEnableTransaction && dividerCount-- > 1
        )
        transactionFilter.setOnClickListener(this)
        integrationFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_integration)!!
        integrationFilter.visibility = if (isEnableIntegration) View.VISIBLE else View.GONE
        filterItems.add(integrationFilter)
        // Integration passes false without decrementing, because it is the last type row. It is
        // still counted in dividerCount, so the visible row before it keeps its divider.
        integrationFilter.bind(
            ActionFilterEntity(
                getString(R.string.integration),
                isTypeSelected(14),
                true,
                14
            ), false
        )
        integrationFilter.setOnClickListener(this)

        // Ownership rows use codes 8 to 11 and are never hidden. The "others" row of each pair
        // explicitly passes false as the second bind argument.
        createByMeFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_create_by_me)!!
        filterItems.add(createByMeFilter)
        createByMeFilter.bind(
            ActionFilterEntity(
                getString(R.string.created_by_me),
                isTypeSelected(8),
                type = 8
            )
        )
        createByMeFilter.setOnClickListener(this)
        createByOthersFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_create_by_others)!!
        filterItems.add(createByOthersFilter)
        createByOthersFilter.bind(
            ActionFilterEntity(
                getString(R.string.created_by_others),
                isTypeSelected(9),
                type = 9
            ), false
        )
        createByOthersFilter.setOnClickListener(this)
        assignedToMeFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_assigned_to_me)!!
        filterItems.add(assignedToMeFilter)
        assignedToMeFilter.bind(
            ActionFilterEntity(
                getString(R.string.assigned_to_me),
                isTypeSelected(10),
                type = 10
            )
        )
        assignedToMeFilter.setOnClickListener(this)
        assignedToOthersFilter = view.findViewById<ActionsFilterItemLayout>(R.id.item_assigned_to_others)!!
        filterItems.add(assignedToOthersFilter)
        assignedToOthersFilter.bind(
            ActionFilterEntity(
                getString(R.string.assigned_to_others),
                isTypeSelected(11),
                type = 11
            ), false
        )
        assignedToOthersFilter.setOnClickListener(this)
    }

    private fun setupToolbar() {
        // The cast throws if the host activity is not an AppCompatActivity. After
        // setSupportActionBar is given this toolbar, supportActionBar is asserted non-null so the
        // up arrow can be shown.
        activity?.let { activity ->
            (activity as AppCompatActivity).also {
                it.setSupportActionBar(toolbar)
                it.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    /**
     * A null view gives a null id, so no branch matches, but both buttons are still recomputed
     * below.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.item_acknowledge) {
            acknowledgeFilter.toggle()
        } else if (id == R.id.item_approval) {
            approvalFilter.toggle()
        } else if (id == R.id.item_esign) {
            eSignFilter.toggle()
        } else if (id == R.id.item_file_request) {
            fileRequestFilter.toggle()
        } else if (id == R.id.item_form_request) {
            formRequestFilter.toggle()
        } else if (id == R.id.item_meeting_request) {
            meetingRequestFilter.toggle()
        } else if (id == R.id.item_todo) {
            todoFilter.toggle()
        } else if (id == R.id.item_transaction) {
            transactionFilter.toggle()
        } else if (id == R.id.item_integration) {
            integrationFilter.toggle()
        } else if (id == R.id.item_create_by_me) {
            // Each ownership pair behaves like a radio group: tapping a row checks it and unchecks
            // its partner. Tapping an already checked row leaves it checked, so only clear all can
            // uncheck both rows of a pair.
            createByMeFilter.setChecked(true)
            createByOthersFilter.setChecked(false)
        } else if (id == R.id.item_create_by_others) {
            createByMeFilter.setChecked(false)
            createByOthersFilter.setChecked(true)
        } else if (id == R.id.item_assigned_to_me) {
            assignedToMeFilter.setChecked(true)
            assignedToOthersFilter.setChecked(false)
        } else if (id == R.id.item_assigned_to_others) {
            assignedToMeFilter.setChecked(false)
            assignedToOthersFilter.setChecked(true)
        }
        // && binds tighter than ||, so apply stays enabled with nothing checked whenever codes
        // were passed in. Clear all, by contrast, depends only on the checked rows.
        applyButton.isEnabled = hasSelection() || selectedTypes != null && selectedTypes!!.isNotEmpty()
        setClearAllEnabled(hasSelection())
    }

    /**
     * Returns on the first checked row, hidden rows included, and returns false for an empty list.
     */
    private fun hasSelection(): Boolean {
        for (item in filterItems) {
            if (item.isChecked()) {
                return true
            }
        }
        return false
    }

    /**
     * Linear scan of the incoming codes; a null array or an absent code gives false, and duplicate
     * codes make no difference.
     */
    private fun isTypeSelected(type: Int): Boolean {
        var selected = false
        if (selectedTypes != null) {
            for (value in selectedTypes!!) {
                if (type == value) {
                    selected = true
                    break
                }
            }
        }
        return selected
    }

    private fun setClearAllEnabled(enabled: Boolean) {
        clearAllButton.isEnabled = enabled
    }

    /**
     * Collects the codes of checked rows in filterItems order. For example, acknowledge, to-do and
     * assigned to me give [1, 6, 10]; with no checked rows an empty array is sent.
     */
    private fun returnResult() {
        val intArray = mutableListOf<Int>()
        for (item in filterItems) {
            if (item.isChecked()) {
                intArray.add(item.type)
            }
        }
        val result = Intent()
        result.putExtra("result", intArray.toIntArray())
        activity?.setResult(Activity.RESULT_OK, result)
        activity?.finish()
    }

    /**
     * Unchecks every row, hidden ones included, but does not finish the activity. Apply stays
     * enabled only when codes were passed in, so clearing and then applying sends an empty array
     * that replaces the earlier selection.
     */
    private fun onClearAllClick() {
        for (item in filterItems) {
            item.setChecked(false)
        }
        applyButton.isEnabled = selectedTypes != null && selectedTypes!!.isNotEmpty()
        setClearAllEnabled(false)
    }
}
