package element;

import app.resource2.SvgElement;

/** Questions about the SVG elements drawn on a page. */
public final class ViewHelper {

    private ViewHelper() {
    }

    /** A signature is drawn on a page as an image element. */
    public static boolean isSignature(SvgElement.ElementType type) {
        return type == SvgElement.ElementType.svgImage;
    }
}
