/*
 * Presenter contract bound to ResendView and UserBinder, adding invitation resend for one
 * collaborator.
 */
package app.conversation

import app.model2.BoardCollaborator
import app.model2.UserBinder
import app.page.Presenter

interface MemberInvitePresenter : Presenter<ResendView, UserBinder> {

    fun resendInvitation(member: BoardCollaborator)
}
