package app.media2

/**
 * What one actor (keyed by user or group id) has to do in a binder, as collected by
 * BinderActionUtil.buildActionMap. Flags are only ever set.
 */
class ActionEntry(val userId: String) {
    var isSigning = false
    var isIdentity = false
    var isInvitee = false
    var isHost = false
    var isParticipant = false

    /** Whether the actor's actions can go to a team: signing and identity checks stay with a person. */
    val isAllowed: Boolean
        get() = !isSigning && !isIdentity

    fun canAssign(): Boolean = isAllowed
}
