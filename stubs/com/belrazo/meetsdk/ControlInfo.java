package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's control notice (the engine can't be had here): whether the
 * meet's controls are shown, and whether the user asked for it.
 */
public class ControlInfo {
    private final boolean shown;
    private final boolean userTap;

    public ControlInfo(boolean shown, boolean userTap) {
        this.shown = shown;
        this.userTap = userTap;
    }

    public boolean getUserId() {
        return shown;
    }

    public boolean getStatus() {
        return userTap;
    }
}
