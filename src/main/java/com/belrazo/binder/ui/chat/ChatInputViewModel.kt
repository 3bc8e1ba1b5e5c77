/*
 * Holds chat input state for its screen: a mention adapter, draft text and three callbacks. It
 * only stores these values and never invokes the callbacks itself.
 */
package com.belrazo.binder.ui.chat

import androidx.lifecycle.ViewModel
import ui.mention.MentionListAdapter

class ChatInputViewModel : ViewModel() {
    var pendingAttachment: MentionListAdapter<*>? = null
    var draftText: String? = null
    var onInputChanged: ((CharSequence) -> Unit)? = null
    var onSubmitted: ((CharSequence) -> Unit)? = null
    var onNameChanged: ((name: String) -> Unit)? = null

    // The chat screen's names for the same members.
    fun setMentionAdapter(adapter: MentionListAdapter<*>?) { pendingAttachment = adapter }
    fun setInitialText(text: String?) { draftText = text }
    fun setOnTextUpdated(callback: ((CharSequence) -> Unit)?) { onInputChanged = callback }
    /**
     * The setters write to differently named fields: the selection callback goes into onSubmitted
     * and the send callback into onNameChanged.
     */
    fun setOnSelectionUpdated(callback: ((CharSequence) -> Unit)?) { onSubmitted = callback }
    fun setOnSend(callback: ((name: String) -> Unit)?) { onNameChanged = callback }
}
