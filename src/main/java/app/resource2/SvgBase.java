package app.resource2;

import android.graphics.RectF;

/**
 * Base of the elements of a page's vector layer: what every element has whatever its shape, its
 * bounds and whether it was deleted from the page.
 */
public abstract class SvgBase implements Cloneable {
    private boolean deleted;

    public abstract RectF getBounds();

    public boolean isDeleted() {
        return deleted;
    }

    protected void copyBaseFrom(SvgBase source) {
        this.deleted = source.deleted;
    }
}
