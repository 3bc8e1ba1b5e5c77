package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's audio session (the device's audio layer can't be had here):
 * the audio state of one roster that the engine reports when speakers change.
 */
public interface AudioSession {

    /** The audio of one roster: its roster id and whether it speaks now. */
    final class AudioState {
        private final String rosterId;
        private final boolean speaking;

        public AudioState(String rosterId, boolean speaking) {
            this.rosterId = rosterId;
            this.speaking = speaking;
        }

        public String getRosterId() {
            return rosterId;
        }

        public boolean isSpeaking() {
            return speaking;
        }
    }
}
