package app.attachment

import app.page.Presenter
import app.file.FileInfo
import app.model2.UserBinder

interface AccountEvent : Presenter<AttachmentView, Void> {
    /**
     * mFiles must be a MutableList; a read-only List cannot be passed.
     */
    fun submitFeedback(topic: String,
                       name: String, email: String,
                       description: String, mFiles: MutableList<FileInfo>,
                       channelId: Long)

    /**
     * What a meet row's button does for its meet: 0 start, 1 join, 2 rejoin, 3 accept, 4 restart,
     * 5 decline.
     */
    class EventTag {
        var event: UserBinder? = null
        var type: Int = 0
    }
}
