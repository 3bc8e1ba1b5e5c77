package app.meeting.common

/**
 * Marks an item of a meeting's lists that the user can select.
 */
interface Selectable
