/*
 * Groups one client's chats, adding the client collaborator to the name, the chat list and the
 * loading flag that the base group keeps.
 */
package timeline;

import app.model2.BoardCollaborator;

import com.belrazo.mepsdk.timeline.ChatWrapper;

import java.util.List;

/** The chats of one client. */
public class ClientGroup extends GroupItemData {

    private final BoardCollaborator client;

    public ClientGroup(String name, List<ChatWrapper> chats, boolean loading, BoardCollaborator client) {
        super(name, chats, loading);
        this.client = client;
    }

    public BoardCollaborator getClient() {
        return client;
    }
}
