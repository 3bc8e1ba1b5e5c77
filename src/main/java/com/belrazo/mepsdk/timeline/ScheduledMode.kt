package com.belrazo.mepsdk.timeline

import timeline.TimelineView

/**
 * Mode 400: the chats that are meets, as one list like the important chats, under the mode's
 * title.
 */
class ScheduledMode(listener: TimelineView?, provider: ChatProvider, title: String) : ChatGroupingPresenter(listener, provider) {

    init {
        listener?.onTitleChanged(title)
    }

    override fun shows(chat: ChatWrapper): Boolean = chat.binder.isMeet
}
