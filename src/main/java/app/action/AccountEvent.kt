package app.action

/**
 * How an action list is ordered: by title, by due date, or newest first (the default). The sort
 * menu lists them in index order 0, 1, 2.
 */
enum class AccountEvent {
    ALPHABETICALLY,
    DUE_DATE,
    CREATION_TIME;

    companion object {
        /** The order at the sort menu's position index; creation time for any other index. */
        @JvmStatic
        fun getTypeByIndex(index: Int): AccountEvent = when (index) {
            0 -> ALPHABETICALLY
            1 -> DUE_DATE
            else -> CREATION_TIME
        }
    }
}
