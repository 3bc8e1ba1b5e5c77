package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A named section of the chat list, holding its chats and whether it is shown expanded.
 */
open class ActionMenuButton(val name : String, val chats : MutableList<ChatWrapper>, var expanded : Boolean)
