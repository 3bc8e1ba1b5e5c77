package app.color;

import com.google.android.material.color.utilities.Scheme;

/**
 * The Material colour roles derived from one branding colour, for the light or the dark theme.
 */
public final class ColorVariant {

    private final Scheme scheme;

    private ColorVariant(Scheme scheme) {
        this.scheme = scheme;
    }

    public static ColorVariant forDarkTheme(int color) {
        return new ColorVariant(Scheme.dark(color));
    }

    public static ColorVariant forLightTheme(int color) {
        return new ColorVariant(Scheme.light(color));
    }

    public int getPrimary() {
        return scheme.getPrimary();
    }

    public int getPrimaryContainer() {
        return scheme.getPrimaryContainer();
    }

    public int getOnPrimary() {
        return scheme.getOnPrimary();
    }
}
