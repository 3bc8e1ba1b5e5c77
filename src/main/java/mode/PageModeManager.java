package mode;

/** The page view's display mode (0 by default; the page view tells 3 and 4 apart). */
public final class PageModeManager {

    private static final PageModeManager INSTANCE = new PageModeManager();

    private int mode;

    private PageModeManager() {
    }

    public static PageModeManager getInstance() {
        return INSTANCE;
    }

    public int getMode() {
        return mode;
    }
}
