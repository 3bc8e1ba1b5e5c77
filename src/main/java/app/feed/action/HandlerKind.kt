package app.feed.action

/**
 * The kind of object a handler is chosen for by name (a reassigned object's type, e.g.
 * "integration"); names without a handler of their own are UNKNOWN.
 */
enum class HandlerKind {
    INTEGRATION,
    UNKNOWN;

    companion object {
        @JvmStatic
        fun fromName(name: String?): HandlerKind =
            values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: UNKNOWN
    }
}
