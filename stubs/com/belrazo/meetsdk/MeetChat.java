package com.belrazo.meetsdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.model2.DocumentEntity;
import app.network.SdkClient;
import com.belrazo.binder.ui.meet.MeetEventBus;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * Stand-in for the meeting engine's in-meet chat (the engine can't be had here): the chat of a
 * running meet is its binder's comments at the SDK stand-in. A text sent is a comment of the meet
 * binder (CREATE_COMMENT); each comment that the binder's comments list (subscribed) brings is a
 * message (a DocumentEntity of type 1); the comments stored before the chat is joined are its first
 * messages (getMessages), each one that comes later is told to the chat screens as the engine tells
 * them (MeetEventBus code 2058). Files are not sent: that needs the engine.
 */
public class MeetChat extends ChatProvider {
    private final SdkClient client;
    private final String boardId;
    private final String requestId = UUID.randomUUID().toString();
    private final List<ChatMessage> messages = new ArrayList<>();
    private final Set<String> known = new HashSet<>();
    /** Whether the stored comments are in: only those that come after them are told as added. */
    private boolean listed;

    public MeetChat(SdkClient client, String boardId) {
        this.client = client;
        this.boardId = boardId;
        client.registerListener(requestId, new SdkClient.FailureCallback() {
            @Override
            public void onFailure(ApiResponse response, String reason) {
                received(response);
            }

            @Override
            public void onError(ApiResponse response, String reason) {
                received(response);
            }
        });
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(boardId);
        request.setSubscribe(true);
        request.put("property", "comments");
        client.cancelRequest(request);
        listed = true;
    }

    private void received(ApiResponse response) {
        List<ResponseData> comments = response.isSuccess() ? response.getData().getList("comments") : null;
        List<ChatMessage> added = new ArrayList<>();
        for (ResponseData comment : comments != null ? comments : new ArrayList<ResponseData>()) {
            String id = comment.getString("id");
            if (!"DELETE".equals(comment.getString("operation")) && known.add(id)) {
                added.add(new DocumentEntity(client, boardId, id, 1));
            }
        }
        messages.addAll(added);
        if (listed && !added.isEmpty()) {
            MeetEventBus.ParticipantEvent event = new MeetEventBus.ParticipantEvent(2058);
            event.participant = added;
            MeetEventBus.post(event);
        }
    }

    /** Stops hearing of the meet binder's comments (the meet is left or ended). */
    public void release() {
        client.unregisterListener(requestId);
    }

    @Override
    public List<ChatMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public void sendText(String text, String to, final MeetCallback<Void> callback) {
        Request request = new Request("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.put("text", text);
        client.sendRequest(request, (response, id) -> {
            if (response.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onFailed(meet.session.MeetManager.error(response.getErrorCode(), response.getErrorMessage()));
            }
        });
    }

    @Override
    public void sendFile(Object file, MeetCallback<Void> callback) {
        callback.onFailed(meet.session.MeetManager.error(261, "no meeting engine"));
    }
}
