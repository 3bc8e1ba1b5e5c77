package app.meet

import T5.c_2

/**
 * Every property defaults to 0 or null, so an instance can be built empty and filled field by
 * field.
 */
data class CreateMeetRequest(
        @c_2("duration")
        var duration: Long = 0,
        @c_2("schedule_window")
        var scheduleWindow: Long = 0,
        @c_2("session")
        var session: Session? = null,
        @c_2("host")
        var host: User? = null,
        @c_2("participants")
        var participants: MutableList<User>? = null
) {
    /**
     * Each flag is a nullable Boolean defaulting to null, so unset stays distinct from false.
     */
    data class Session(
            @c_2("board_id")
            val boardId: String? = null,
            @c_2("session_key")
            val sessionKey: String? = null,
            @c_2("auto_recording")
            var autoRecording: Boolean? = null,
            @c_2("mute_upon_entry")
            var muteUponEntry: Boolean? = null,
            @c_2("participant_video_on")
            var participantVideoOn: Boolean? = null,
            @c_2("host_video_on")
            var hostVideoOn: Boolean? = null,
            @c_2("enable_waiting_room")
            var enableWaitingRoom: Boolean? = null,
            @c_2("password_protected")
            var passwordProtected: Boolean? = null,
            @c_2("is_private")
            var isPrivate: Boolean? = null
    )

    /**
     * Every field is optional and may be null.
     */
    data class User(
            @c_2("id")
            val id: String? = null,
            @c_2("name")
            val name: String? = null,
            @c_2("email")
            val email: String? = null,
            @c_2("phone")
            val phone: String? = null

    )
}
