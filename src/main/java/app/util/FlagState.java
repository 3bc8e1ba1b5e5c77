/*
 * Holds three flags; isShown is true only when active, not locked and visible, so a fresh instance
 * stays hidden until setActive(true).
 */
package app.util;

public final class FlagState {
    private boolean active = false;
    private boolean locked = false;
    private boolean visible = true;

    public boolean isShown() {
        return this.active && !this.locked && this.visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
