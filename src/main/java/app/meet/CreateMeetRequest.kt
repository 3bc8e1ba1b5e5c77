/*
 * Describes the JSON body for creating a meet: Gson maps each Kotlin property to the snake_case
 * key in its SerializedName annotation, with Session holding the meeting switches and User
 * describing the host and each participant. Every property has a default, so each class can be
 * built with no arguments and filled in afterwards.
 */
package app.meet

import com.google.gson.annotations.SerializedName

data class CreateMeetRequest(
        @SerializedName("duration")
        var duration: Long = 0,
        @SerializedName("schedule_window")
        var scheduleWindow: Long = 0,
        @SerializedName("session")
        var session: Session? = null,
        @SerializedName("host")
        var host: User? = null,
        @SerializedName("participants")
        var participants: MutableList<User>? = null
) {
    /**
     * Each switch is a nullable Boolean, so one left null is dropped from the output under Gson's
     * default of not writing null fields, instead of being sent as false.
     */
    data class Session(
            @SerializedName("board_id")
            val boardId: String? = null,
            @SerializedName("session_key")
            val sessionKey: String? = null,
            @SerializedName("auto_recording")
            var autoRecording: Boolean? = null,
            @SerializedName("mute_upon_entry")
            var muteUponEntry: Boolean? = null,
            @SerializedName("participant_video_on")
            var participantVideoOn: Boolean? = null,
            @SerializedName("host_video_on")
            var hostVideoOn: Boolean? = null,
            @SerializedName("enable_waiting_room")
            var enableWaitingRoom: Boolean? = null,
            @SerializedName("password_protected")
            var passwordProtected: Boolean? = null,
            @SerializedName("is_private")
            var isPrivate: Boolean? = null
    )

    data class User(
            @SerializedName("id")
            val id: String? = null,
            @SerializedName("name")
            val name: String? = null,
            @SerializedName("email")
            val email: String? = null,
            @SerializedName("phone")
            val phone: String? = null

    )
}
