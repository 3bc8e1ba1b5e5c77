/*
 * An ActionMenuButton chat section that also carries the user who owns it.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper
import app.model2.User

class OwnedChatSection(name : String, chats : MutableList<ChatWrapper>, expanded : Boolean, val owner : User) : ActionMenuButton(name, chats, expanded) {

}
