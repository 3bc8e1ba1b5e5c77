package app.pageedit;

import android.graphics.Color;

/**
 * The page view's edit state that outlives its screen: the sign stage (0 when not signing; the
 * session's sign mode, which the page view saves and restores with its instance state), and the seven pen colours of the
 * annotation toolbar's colour buttons.
 */
public final class PageEditState {

    /** The colours of the toolbar's seven colour buttons, in button order. */
    public static final int[] PEN_COLORS = {
            Color.BLACK,
            Color.WHITE,
            Color.RED,
            Color.BLUE,
            Color.GREEN,
            0xFFFF9800,
            Color.YELLOW
    };

    private static final PageEditState INSTANCE = new PageEditState();

    private PageEditState() {
    }

    public static PageEditState getInstance() {
        return INSTANCE;
    }

    public int getSignStage() {
        return signing.SignSession.getInstance().getSignMode();
    }

    public void setSignStage(int signStage) {
        signing.SignSession.getInstance().setSignMode(signStage);
    }
}
