package spans;

/**
 * The brand colour that the dashboard sets for the app's text spans.
 */
public final class SpanColor {

    public static int color;

    private SpanColor() {
    }
}
