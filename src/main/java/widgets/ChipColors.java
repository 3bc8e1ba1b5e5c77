package widgets;

/**
 * The brand colour that the dashboard sets for the app's chips.
 */
public final class ChipColors {

    public static int color;

    private ChipColors() {
    }
}
