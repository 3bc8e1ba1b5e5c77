/*
 * Defines the feed action kinds, each with a fixed integer code, and a lookup that turns a code
 * back into its kind.
 */
package app.feed.action

enum class FeedType private constructor(val code: Int) {
    INVALID(0),            // 0
    SEND_FILE(10),         // 10
    FORM_FILLING(20),      // 20
    FILE_REQUEST(30),      // 30
    MEET_REQUEST(31),   // 31
    APPROVAL(40),       //40
    ACKNOWLEDGE(41),    //41
    SIGNATURE(50),         //50
    TODO(60),              // 60
    DOCSIGN(70),          // 70
    LAUNCH_WEB_APP(72),        //72
    INTEGRATION(73), // 73
    NEW_TODO(74), // 74
    AB(2);

    companion object {
        @JvmStatic
        fun findByCode(value: Int): FeedType {
            // Returns the first constant whose code matches; a code matching no constant makes
            // first throw NoSuchElementException rather than returning INVALID.
            return values().first { it.code == value }
        }
    }
}
