/*
 * Full-screen dialog for editing text, seeded from the draft in the activity-scoped
 * ChatInputViewModel and reporting back through that model's callbacks. Typing goes to
 * onInputChanged and mention queries go to the model's pendingAttachment. The navigation icon
 * hands the raw text to onSubmitted, the Send action hands trimmed non-blank text to
 * onNameChanged, and both then dismiss. show() packs the hint and caret position into the
 * arguments that onViewCreated reads back.
 */
package com.belrazo.binder.ui.chat

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.media2.ChatMemberUtils
import app.res.R
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

class SttEditingDialog : DialogFragment() {
    private lateinit var toolbar: Toolbar
    private lateinit var etInput: EmojiconAutoMentionedTextView
    private lateinit var miSend: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it is set here rather than
        // in onCreateView or later.
        setStyle(STYLE_NORMAL, R.style.SttEditingDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_stt_editing, container, false)
    }

    /**
     * Lets the dialog window fill the screen and use a translucent window animation.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setWindowAnimations(android.R.style.Animation_Translucent)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the dialog shares one ChatInputViewModel instance with other
        // users of that activity, and its draft and callbacks are read from there.
        val pendingModel = ViewModelProvider(requireActivity()).get(ChatInputViewModel::class.java)
        toolbar = view.findViewById<Toolbar>(R.id.topAppBar)
        toolbar.setNavigationOnClickListener { handleNavigationClick(pendingModel, this, it) }
        toolbar.setNavigationIcon(R.drawable.ic_stt_navigation)
        toolbar.setTitle(R.string.stt_editing_title)
        toolbar.inflateMenu(R.menu.menu_next)
        // The Next item's action view is replaced by a MenuButton labelled Send, so taps go to the
        // button's listener rather than to a menu click handler.
        miSend = toolbar.menu.findItem(R.id.menu_item_next)
        val context = requireContext()
        val sendButton = MenuButton(context)
        sendButton.setText(getString(R.string.Send))
        sendButton.setOnClickListener { handleSendClick(this, pendingModel, it) }
        miSend.setActionView(sendButton)
        etInput = view.findViewById<EmojiconAutoMentionedTextView>(R.id.et_input)
        // getHint falls back to the Send_message string when there is no hint argument, so this
        // check only skips an empty result.
        if (!TextUtils.isEmpty(getHint())) {
            etInput.setHint(getHint())
        }
        // When pendingAttachment is null, the safe calls below make mention search and member
        // fetching do nothing.
        etInput.setAdapter(pendingModel.pendingAttachment)
        etInput.setOnAutoMentionedListener(object : EmojiconAutoMentionedTextView.AutoMentionListener {
            override fun onAutoMention(text: CharSequence) {
                pendingModel.pendingAttachment?.search(text.toString())
            }

            override fun onAutoMentionDismiss() {
                pendingModel.pendingAttachment?.let {
                    ChatMemberUtils.fetchMissingMembers(it)
                }
            }
        })
        // the draft text set below is not reported to onInputChanged
        var isFirstTimeSetDraftText = !TextUtils.isEmpty(pendingModel.draftText)
        etInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                Log.d(TAG, "afterTextChanged: ")
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                Log.d(TAG, "beforeTextChanged: ")
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // While the flag is true the listener stays silent, and it is cleared right after
                // the draft is set, so later edits are reported. With no draft the flag starts
                // false and every change is reported.
                if (!isFirstTimeSetDraftText) pendingModel.onInputChanged?.invoke(s)
            }
        })

        if (!TextUtils.isEmpty(pendingModel.draftText)) {
            etInput.setText(pendingModel.draftText)
            isFirstTimeSetDraftText = false
        }
        etInput.requestFocus()
        // Runs after the draft is set, so the caret index counts into the draft text. With no
        // caret argument the index is 0.
        Selection.setSelection(etInput.text, getCaretPosition())
    }

    private fun handleNavigationClick(
        pendingModel: ChatInputViewModel,
        editingDialog: SttEditingDialog,
        view: View
    ) {
        // Hands over the text untrimmed, even when it is empty, unlike the Send path.
        pendingModel.onSubmitted?.invoke(editingDialog.etInput.text)
        editingDialog.dismiss()
    }

    private fun handleSendClick(
        editingDialog: SttEditingDialog,
        pendingModel: ChatInputViewModel,
        view: View
    ) {
        val text = editingDialog.etInput.text
        // Blank input is not forwarded but still dismisses the dialog. For example, "  hi " sends
        // "hi" to onNameChanged.
        if (!TextUtils.isEmpty(text.trim())) {
            pendingModel.onNameChanged?.invoke(text.trim().toString())
        }
        editingDialog.dismiss()
    }

    private fun getHint(): String {
        return arguments?.getString(ARG_HINT) ?: getString(R.string.Send_message)
    }

    private fun getCaretPosition(): Int {
        return arguments?.getInt(ARG_CARET_POSITION) ?: 0
    }

    companion object {
        const val TAG = "STTEditingDialog"
        const val ARG_HINT = "hint"
            const val ARG_CARET_POSITION = "caret_position"
            /**
             * A null hint means no bundle is built from it, so an empty one is created, and the
             * caret position is always stored. For example, show(fm, null, 5) gives arguments
             * holding only caret_position 5, and the dialog shows the default hint.
             */
            fun show(fm: FragmentManager, hint: String?, caretPosition: Int) {
            val dialog = SttEditingDialog()
            hint?.let {
                val bundle = Bundle().apply {
                    putString(ARG_HINT, hint)
                }
                dialog.arguments = bundle
            }
            if (dialog.arguments == null) {
                dialog.arguments = Bundle()
            }
            dialog.arguments?.putInt(ARG_CARET_POSITION, caretPosition)
            dialog.show(fm, "stt_editing_dialog")
        }

    }
}
