package app.attachment

import app.file.FileInfo

/**
 * The presenter of the leave-a-message page: it sends the topic, name, email, description and
 * attachments as a service request to-do in the user's binder, and tells the AttachmentView.
 */
interface ComposeView {
    fun initInteractors(`object`: Void?)

    fun attachView(view: AttachmentView?)

    fun onStart()

    fun release()

    fun submitFeedback(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: MutableList<FileInfo>,
        channelId: Long,
    )
}
