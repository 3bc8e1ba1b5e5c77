package share;

import app.model2.BoardCollaborator;

/**
 * Hears the taps on a row of the conversation settings' bot list: its add button, and the row
 * itself.
 */
public interface BotActionListener {

    void onBotAdded(BoardCollaborator user);

    void onBotSelected(BoardCollaborator user);
}
