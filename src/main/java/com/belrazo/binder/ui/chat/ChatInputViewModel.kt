package com.belrazo.binder.ui.chat

import androidx.lifecycle.ViewModel
import ui.mention.MentionListAdapter

/**
 * As a ViewModel, the draft and callbacks outlive configuration changes of the screen.
 */
class ChatInputViewModel : ViewModel() {
    var pendingAttachment: MentionListAdapter<*>? = null
    var draftText: String? = null
    var onInputChanged: ((CharSequence) -> Unit)? = null
    var onSubmitted: ((CharSequence) -> Unit)? = null
    var onNameChanged: ((name: String) -> Unit)? = null
}
