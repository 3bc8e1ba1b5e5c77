package api;

/**
 * The kind of a chat, as MEPChat assigns it from its binder.
 */
public enum ChatType {
    RelationChat,
    PrivateChat,
    FlowChat,
    GroupChat,
    WeChat,
    WhatsApp
}
