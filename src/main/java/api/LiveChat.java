package api;

/**
 * A live-chat channel and where its chat stands.
 */
public interface LiveChat {

    String getName();

    LiveChatStatus getStatus();
}
