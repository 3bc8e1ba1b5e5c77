package app.resource2;

import app.core.ShapeTool;

/**
 * A text or textArea tag of a loaded SVG.
 */
public class SVGTextareaElement extends SvgElement {
    private final SvgNode textarea;

    public SVGTextareaElement(SvgNode textarea) {
        this.textarea = textarea;
    }

    public SvgNode getTextarea() {
        return textarea;
    }

    @Override
    public ShapeTool getShape() {
        return ShapeTool.Text;
    }
}
