package app.model2;

import java.util.concurrent.atomic.AtomicReference;

public class GroupRecordingSettings extends Board {
    private AtomicReference<String> recordingRef = new AtomicReference<>();

    /**
     * Returns whether the meeting would start auto recording or not.
     */
    public boolean isAutoRecording() {
        // Calls the superclass accessor directly, bypassing any override of getBoolean.
        return super.getBooleanProperty("auto_recording");
    }
}
