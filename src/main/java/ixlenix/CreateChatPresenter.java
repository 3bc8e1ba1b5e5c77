package ixlenix;

import app.contact.ContactInfo;
import app.page.Presenter;

import java.util.List;

/**
 * Creates a project chat from the new-chat screen: a binder with the given name, with the picked
 * contacts invited.
 */
public interface CreateChatPresenter extends Presenter<CreateChatView, Void> {

    /** Attaches the screen once its views exist. */
    void onViewCreate(CreateChatView view);

    void createProject(String name, List<ContactInfo> contacts);
}
