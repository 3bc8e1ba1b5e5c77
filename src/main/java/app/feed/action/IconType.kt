package app.feed.action

/** Where an entity's icon is shown. */
enum class IconType {
    /** The icon of an action (transaction) in lists and headers. */
    ACTION_ICON
}
