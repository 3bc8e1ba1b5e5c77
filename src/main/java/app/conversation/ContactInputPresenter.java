/*
 * Contract for the contact-input presenter: which invite channels settings allow, and submitting
 * the chosen contact.
 */
package app.conversation;

import app.page.Presenter;

public interface ContactInputPresenter extends Presenter<ContactInputView, Object> {
    boolean canInviteByEmail();

    boolean canInviteByPhone();

    void submitContact(boolean emailSelected, String email, String phone);
}
