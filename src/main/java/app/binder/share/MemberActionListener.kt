/*
 * Callbacks for a member row: one generic view action plus click, settings, message, edit and
 * remove, each given the affected BoardCollaborator.
 */
package app.binder.share

import android.view.View
import app.model2.BoardCollaborator

interface MemberActionListener {
  fun onViewAction(view: View)
  fun onMemberClick(member: BoardCollaborator)
  fun onMemberSettings(member: BoardCollaborator)
  fun onMemberMessage(member: BoardCollaborator)
  fun onMemberEdit(member: BoardCollaborator)
  fun onMemberRemove(member: BoardCollaborator)
}
