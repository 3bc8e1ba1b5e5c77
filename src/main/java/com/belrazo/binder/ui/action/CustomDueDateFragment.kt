/*
 * Screen where the user enters a relative due date as a number of days or weeks. RangeInputFilter
 * limits the number field, and the dropdown choice is kept in selectionIndex. Saving converts the
 * pair into a duration and posts it to the shared view model's dateEvents, then removes the screen
 * from the back stack. Saving runs from both the menu item and its MenuButton action view.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.page.BaseFragment
import app.res.R
private const val TAG = "CustomDueDateFragment"

/**
 * viewModel is assigned in newInstance, so instances must be created through it; after
 * recreation the screen that opened this one (BaseActionFragment) assigns it again.
 */
class CustomDueDateFragment : BaseFragment() {
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView
    private lateinit var mNumberEt: TextInputEditText
    /**
     * 0 means the first dropdown entry (days) and is the default when nothing is picked. Any other
     * index is treated as weeks.
     */
    private var selectionIndex = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The non-null assertions throw if the inflated layout lacks these ids.
        mNumberEt = view.findViewById<TextInputEditText>(R.id.et_number)!!
        // Keeps the field either empty or within 1..99, so any non-empty text reaching saveDueDate
        // is expected to parse as a number.
        mNumberEt.filters = arrayOf<InputFilter>(RangeInputFilter())
        mDaysOrWeeksTv = view.findViewById<AutoCompleteTextView>(R.id.tv_days_weeks)!!

        val list = listOf(getString(R.string.days), getString(R.string.weeks))
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, list)
        mDaysOrWeeksTv.setAdapter(adapter)
        // Only the chosen position is recorded, and the label text is never read back.
        mDaysOrWeeksTv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDaysOrWeeksSelected(parent, view, position, id) }
    }

    private fun onDaysOrWeeksSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectionIndex = position
    }

    private fun saveDueDate() {
        // Blank input hands 0 to dateEvents, which clears the due date.
        if (TextUtils.isEmpty(mNumberEt.text?.trim())) {
            //clear due date
            Log.d(TAG, "onOptionsItemSelected: clear due date")
            viewModel.dateEvents.setValue(0L)
        } else {
            val input = mNumberEt.text.toString().trim().toInt()
            Log.d(TAG, "onOptionsItemSelected: input=$input, selectionIndex=$selectionIndex")
            // Weeks become days first: 3 weeks gives 21, which is then scaled by
            // ExpiryOptions.oneDay.
            val value = if (selectionIndex != 0) input * 7 else input
            // For example, 5 days gives 5 × ExpiryOptions.oneDay.
            val dd = value * (ExpiryOptions.oneDay)
            viewModel.dateEvents.setValue(dd)
            Log.d(TAG, "onOptionsItemSelected: converted due date -> ${viewModel.dateEvents.value}")
        }
        // Runs in both branches, so the screen closes whether the due date was set or cleared.
        parentFragmentManager.popBackStack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_due_date, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_done -> {
                saveDueDate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only this fragment's menu items visible.
        menu.clear()
        inflater.inflate(R.menu.menu_custom_due_date, menu)
        // The item shows a MenuButton as its action view. A click on it calls saveDueDate
        // directly, the same as the menu_done branch of onOptionsItemSelected.
        menu.findItem(R.id.menu_done)?.let {
            val button = MenuButton(requireContext()).apply {
                setText(getString(R.string.Done))
                setOnClickListener {
                    saveDueDate()
                }
            }
            it.actionView = button
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object Factory {
        /**
         * Passing in the caller's view model lets the value posted to dateEvents reach the screen
         * that opened this one.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment = CustomDueDateFragment().also {
            it.viewModel = viewModel
        }
    }
}
