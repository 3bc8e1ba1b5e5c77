package timeline;

import com.belrazo.mepsdk.timeline.ChatWrapper;

/** Told when a chat of the timeline is tapped. */
public interface ChatListener {
    void onChatClicked(ChatWrapper chat);
}
