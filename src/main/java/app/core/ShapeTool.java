package app.core;

/**
 * The drawing tools of the annotation layer, and the kinds of shape each one leaves on a page.
 */
public enum ShapeTool {
    Select,
    Points,
    Line,
    ArrowLine,
    Rect,
    Ellipse,
    Highlight,
    Eraser,
    Text,
    Image,
    Sign,
    Signature,
    AudioBubble,
    LaserPointer,
    UserPointer
}
