package com.belrazo.meetsdk;

/**
 * Stand-in for a message of the meeting engine's in-meet chat (the engine can't be had here): the
 * chat screens pass these lists on as the engine reports them and read nothing of their own from
 * them.
 */
public interface ChatMessage {
}
