package app.controller;

/**
 * The per-chat helper that a chat controller holds and hands to the chat screens.
 */
public class ChatHelper {

    /**
     * One member row of the list that a chat controller keeps.
     */
    public static class MemberItem {
    }
}
