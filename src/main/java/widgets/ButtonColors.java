package widgets;

/**
 * The brand colour that the dashboard sets for the app's buttons.
 */
public final class ButtonColors {

    public static int color;

    private ButtonColors() {
    }
}
