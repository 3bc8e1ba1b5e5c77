/*
 * Wraps an image tag's node for the vector layer; ResourceLoader makes one per image tag,
 * reporting the Image tool.
 */
package app.resource2;

import app.core.ShapeTool;

/**
 * An image tag of a loaded SVG.
 */
public class SvgImageElement extends SvgElement {
    private final SvgNode image;

    public SvgImageElement(SvgNode image) {
        this.image = image;
    }

    public SvgNode getImage() {
        return image;
    }

    @Override
    public ShapeTool getShape() {
        return ShapeTool.Image;
    }
}
