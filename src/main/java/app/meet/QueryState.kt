package app.meet

/**
 * Where the time-slot query of a meet request stands, as the scheduler screen shows it.
 */
enum class QueryState {
    /** No query runs: the participant count is out of the range that is queried. */
    HIDE,

    /** No query is needed: an email invitee has no calendar to ask. */
    NONEEDQUERY,
    QUERYING,
    SUCCESS,
    FAILED
}
