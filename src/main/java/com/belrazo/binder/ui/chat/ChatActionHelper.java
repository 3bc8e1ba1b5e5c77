package com.belrazo.binder.ui.chat;

/**
 * Runs the chat actions the page view offers. The page view keeps a field of this type and calls no member of it yet, so it carries none.
 */
public class ChatActionHelper {
}
