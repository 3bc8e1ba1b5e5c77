/*
 * Edits a to-do's reminder time and its two permission controls, editable and completable, on a
 * NewTodoViewModel that newInstance or the host fragment must assign before the view is created.
 * onViewCreated reads the model to fill in the reminder text and preselect the radio buttons, then
 * registers listeners. Those listeners convert each new selection back into a control value with
 * toRequestValue and write it to the model. Tapping the reminder field opens a picker whose result
 * is stored in the model. The picker's custom button, matched by the tag REMIND_DATE_PICKER,
 * resets the reminder to zero.
 */
package app.reminder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import app.datepicker.DatePickerDialogWithButton.CustomButtonListener
import app.interactor.AppContext
import app.page.BaseFragment
import app.res.R
import app.workflow.StepWrapper
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log

class AdditionalOptionsFragment : BaseFragment(), CustomButtonListener {
    lateinit var viewModel: NewTodoViewModel
    private lateinit var etRemindMe: TextInputEditText
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes any items the host added, so this screen shows an empty
        // options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_additional_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        etRemindMe = view.findViewById<TextInputEditText>(R.id.et_remind_me)!!
        etRemindMe.setOnClickListener { v -> onReminderClicked(v) }
        // Zero means no reminder, and only a positive time fills in the text.
        if (viewModel.reminderTime > 0) {
            updateReminderText()
        }

        val rgReminder = view.findViewById<RadioGroup>(R.id.rg_editable_control)!!
        val rgRepeat = view.findViewById<RadioGroup>(R.id.rg_completable_control)!!
        val rbEveryone = view.findViewById<RadioButton>(R.id.rb_completable_assignee)!!

        // Only the first attachment's assignee is checked; a null assignee counts as not internal,
        // and an attachment that is not a StepWrapper throws on the cast. With no attachments the
        // everyone option stays enabled.
        val canSelectInternal = if (viewModel.attachments.isNotEmpty()) {
            (viewModel.attachments[0] as StepWrapper).assignee?.isInternalUser == true
        } else {
            true
        }
        Log.d("AdditionalOptionsFragment", "onViewCreated: canSelectInternal=$canSelectInternal")
        rbEveryone.isEnabled = canSelectInternal

        // The listeners are registered before the check calls below, so presetting a button fires
        // them and writes the same value straight back. For example, 10 maps to
        // rb_editable_assignee, which maps back to 10.
        rgReminder.setOnCheckedChangeListener { group, checkedId ->
            onRemindChecked(
                group,
                checkedId
            )
        }
        rgRepeat.setOnCheckedChangeListener { group, checkedId ->
            onRepeatChecked(
                group,
                checkedId
            )
        }

        val editableControl = toCheckedId(
            1,
            viewModel.editableControl
        )
        // Zero means the stored value has no matching button, so the group is left unchecked. For
        // example, 20 in the editable group has no button.
        if (editableControl != 0) {
            rgReminder.check(editableControl)
        }

        val completableControl = toCheckedId(
            2,
            viewModel.completableControl
        )
        if (completableControl != 0) {
            rgRepeat.check(completableControl)
        }

        // Guest users never see either control group, so their model values stay as preset.
        view.findViewById<Group>(R.id.group_controls)!!
            .apply { visibility = if (app.interactor.MyProfileInteractorImpl.getInstance().currentUser.isGuestUser) View.GONE else View.VISIBLE }
    }

    // from: 1 for the editable control group, 2 for the completable control group
    private fun toCheckedId(from: Int, type: Int): Int {
        // An unknown group or value leaves 0. The editable group knows only 0 and 10, while the
        // completable group also knows 20.
        var id = 0
        when (from) {
            2 -> when (type) {
                0 -> id = R.id.rb_completable_none
                10 -> id = R.id.rb_completable_assignee
                20 -> id = R.id.rb_completable_assignee_and_creator
            }
            1 -> when (type) {
                0 -> id = R.id.rb_editable_none
                10 -> id = R.id.rb_editable_assignee
            }
        }
        return id
    }

    // Maps a checked radio button back to its control value
    private fun toRequestValue(from: Int, id: Int) = when (from) {
        // Any unmatched id, including the -1 RadioGroup reports when a selection is cleared, maps
        // to 0, the same as the none button.
        1 -> when (id) {
            R.id.rb_editable_none -> 0
            R.id.rb_editable_assignee -> 10
            else -> 0
        }
        2 -> when (id) {
            R.id.rb_completable_none -> 0
            R.id.rb_completable_assignee -> 10
            R.id.rb_completable_assignee_and_creator -> 20
            else -> 0
        }
        else -> 0
    }

    private fun onReminderClicked(v: View) {
        // etRemindMe
        Log.d("AdditionalOptionsFragment", "onViewCreated: set reminder date")
        // The tag passed here is the one onCustomButtonClick compares against, and this fragment
        // serves as both the host and the custom-button listener.
        ReminderDateTimePicker.showReminderPicker(
            context,
            this@AdditionalOptionsFragment,
            viewModel.reminderTime,
            "REMIND_DATE_PICKER",
            this@AdditionalOptionsFragment
        ) { reminderDate ->
            onReminderDateSet(
                reminderDate
            )
        }
    }

    private fun onReminderDateSet(date: Long) {
        // The model is updated first, because updateReminderText reads the time back from the
        // model.
        viewModel.reminderTime = date
        updateReminderText()
    }

    private fun onRemindChecked(group: RadioGroup?, checkedId: Int) {
        val editable = toRequestValue(
            1,
            checkedId
        )
        viewModel.editableControl = editable
    }

    private fun onRepeatChecked(group: RadioGroup?, checkedId: Int) {
        val completable = toRequestValue(
            2,
            checkedId
        )
        viewModel.completableControl = completable
    }

    private fun updateReminderText() {
        val reminderTime = viewModel.reminderTime
        // Unlike the check in onViewCreated, any non-zero time is formatted here, including a
        // negative one, and zero clears the text.
        etRemindMe.setText(
            if (reminderTime != 0L) {
                getString(
                    R.string.remind_me_at,
                    DialogUtils.formatDateTime(viewModel.reminderTime)
                )
            } else {
                ""
            }
        )
    }

    override fun onCustomButtonClick(tag: String?, view: View?) {
        // Clicks from pickers with any other tag are ignored.
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.reminderTime = 0
            updateReminderText()
        }
    }

    companion object {
        /**
         * Any view model other than NewTodoViewModel makes this cast throw ClassCastException.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val additionalOptionsFragment = AdditionalOptionsFragment()
            additionalOptionsFragment.viewModel = viewModel as NewTodoViewModel
            return additionalOptionsFragment
        }
    }
}
