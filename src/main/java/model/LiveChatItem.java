package model;

/**
 * A live-chat (ACD) request that the dashboard's live-chat section lists.
 */
public class LiveChatItem {
}
