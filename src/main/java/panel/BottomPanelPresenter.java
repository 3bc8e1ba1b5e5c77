package panel;

/**
 * Presenter of the page view's bottom panel. The page view keeps a field of this type and calls no member of it yet, so it carries none.
 */
public class BottomPanelPresenter {
}
