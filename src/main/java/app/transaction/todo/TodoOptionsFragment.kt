/*
 * Lets the user set or clear a reminder time on the to-do view model it shares with its host
 * screen. Tapping the reminder field opens a date-time picker. A picked time is written to
 * actionType.remindDate and shown as text. The picker's custom button resets the date to 0, which
 * means no reminder. viewModel is lateinit, so it must be assigned through newInstance or by the
 * host before onViewCreated reads it.
 */
package app.transaction.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import app.datepicker.DatePickerDialogWithButton
import app.page.BaseFragment
import app.reminder.ReminderDateTimePicker
import app.res.R
class TodoOptionsFragment : BaseFragment(), DatePickerDialogWithButton.CustomButtonListener {
    companion object FACTORY {
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return TodoOptionsFragment().also {
                it.viewModel = viewModel as TodoViewModel
            }
        }
    }

    lateinit var viewModel: TodoViewModel
    private lateinit var remindMeInput: TextInputEditText

    private fun onRemindMeClick(view: View) {
        Log.d("TransactionToDoOptionsFragment", "onViewCreated: set reminder date")
        // The current remindDate is the picker's starting value. The tag must equal the one
        // checked in onCustomButtonClick, or the picker's clear button has no effect.
        ReminderDateTimePicker.showReminderPicker(
            context,
            this,
            viewModel.actionType.remindDate,
            "REMIND_DATE_PICKER",
            this
        ) { onReminderDateSelected(it) }
    }

    private fun onReminderDateSelected(remindDate: Long) {
        viewModel.actionType.remindDate = remindDate
        updateRemindMeText()
    }

    private fun updateRemindMeText() {
        // 0L is the "no reminder" value, so the field is emptied instead of showing a formatted
        // time.
        if (viewModel.actionType.remindDate != 0L) {
            remindMeInput.setText(
                getString(
                    R.string.remind_me_at,
                    DialogUtils.formatDateTime(viewModel.actionType.remindDate)
                )
            )
        } else {
            remindMeInput.setText("")
        }
    }

    override fun onCustomButtonClick(tag: String?, view: View?) {
        // Only the reminder picker's button clears the date; clicks carrying any other tag are
        // ignored.
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.actionType.remindDate = 0L
            updateRemindMeText()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes the host's menu items so this screen shows none of them.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_todo_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the menu
        // would not be cleared.
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        remindMeInput = view.findViewById<TextInputEditText>(R.id.et_remind_me)!!
        remindMeInput.setOnClickListener { onRemindMeClick(it) }

        // Only a positive stored date fills the text on creation; 0 leaves the freshly inflated
        // field as it is.
        if (viewModel.actionType.remindDate > 0) {
            updateRemindMeText()
        }
    }
}
