package api;

/**
 * The outcome of a live-chat routing request, handed to the host's routing-status listener
 * (MEPClientDelegate.getRoutingStatusListener). Its callers read no member of it.
 */
public class LiveChatRequest {
}
