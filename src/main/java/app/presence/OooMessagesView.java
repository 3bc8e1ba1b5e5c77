/*
 * Presenter contract for OooActionCallback views: lists messages and handles edit and delete
 * requests.
 */
package app.presence;

import app.page.Presenter;

import java.util.List;

public interface OooMessagesView extends Presenter<OooActionCallback, Void> {

    void onEditRequested(OooMessage message);

    void onDeleteRequested(OooMessage message);

    List<OooMessage> getMessages();

}
