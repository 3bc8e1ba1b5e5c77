package app.attachment

import app.page.Presenter
import app.file.FileInfo

interface AccountEvent : Presenter<AttachmentView, Void> {
    /**
     * mFiles must be a MutableList; a read-only List cannot be passed.
     */
    fun submitFeedback(topic: String,
                       name: String, email: String,
                       description: String, mFiles: MutableList<FileInfo>,
                       channelId: Long)
}
