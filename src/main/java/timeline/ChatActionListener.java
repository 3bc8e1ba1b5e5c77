package timeline;

import com.belrazo.mepsdk.timeline.ChatWrapper;

/** Told when a chat's settings or share action is chosen. */
public interface ChatActionListener {
    void onChatSettings(ChatWrapper chat);

    void onChatShare(ChatWrapper chat);
}
