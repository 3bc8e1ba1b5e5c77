/*
 * An ActionMenuButton chat section that also carries a template name.
 */
package app.timeline

import com.belrazo.mepsdk.timeline.ChatWrapper

class TemplateChatSection(name : String, chats : MutableList<ChatWrapper>, expanded : Boolean, val templateName : String) : ActionMenuButton(name, chats, expanded) {

}
