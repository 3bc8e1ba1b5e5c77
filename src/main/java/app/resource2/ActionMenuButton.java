package app.resource2;

import app.core.ShapeTool;

/**
 * A group of the vector layer: an element whose children are drawn and hidden with it. It is no
 * shape of its own, so it has no tool.
 */
public class ActionMenuButton extends SvgElement {

    @Override
    public ShapeTool getShape() {
        return null;
    }
}
