/*
 * GraphicsSink whose methods all return at once without doing anything or throwing. With no fields
 * and no state, one shared INSTANCE serves every caller, and the protected constructor lets a
 * subclass extend this empty base and override only the operations it needs, inheriting silent
 * handling for the rest.
 */
package pdf.graphics;

public class NoOpGraphicsSink implements GraphicsSink {
    /**
     * Typed as GraphicsSink, so callers see only the interface. It can be shared freely because
     * the class has no fields.
     */
    public static final GraphicsSink INSTANCE = new NoOpGraphicsSink();

    /**
     * Protected rather than private so subclasses can extend the empty base; code outside the
     * package and its subclasses has to use INSTANCE.
     */
    protected NoOpGraphicsSink() {
    }

    @Override
    public void beginPath() throws ContentParseException {

    }

    @Override
    public void endPath() throws ContentParseException {

    }

    @Override
    public void arcTo(float lrx, float lry, float phi, boolean large, boolean sweep, float x, float y) throws ContentParseException {

    }

    @Override
    public void setLineWidth(float lineWidth) throws ContentParseException {

    }

    @Override
    public void curveTo(float x0, float y0, float x1, float y1) throws ContentParseException {

    }

    @Override
    public void moveTo(float x, float y) throws ContentParseException {

    }

    @Override
    public void cubicTo(float x0, float y0, float x1, float y1, float x, float y) throws ContentParseException {

    }

    @Override
    public void quadTo(float x0, float y0, float x, float y) throws ContentParseException {

    }

    @Override
    public void lineTo(float x, float y) throws ContentParseException {

    }

    /**
     * The flag is named large here and arc in GraphicsSink; parameter names do not affect
     * overriding, so this still implements the interface method.
     */
    @Override
    public void ellipseTo(float rx, float ry, float phi, boolean large, boolean sweep, float x, float y) throws ContentParseException {

    }

    @Override
    public void setTransform(float m0, float m1, float m2, float m3, float m4, float m5) throws ContentParseException {

    }

    @Override
    public void setOrigin(float x, float y) throws ContentParseException {

    }

    @Override
    public void scale(float sx, float sy) throws ContentParseException {

    }

    @Override
    public void setRect(float x, float y, float width, float height) throws ContentParseException {

    }

    @Override
    public void skew(float ax, float ay) throws ContentParseException {

    }

    @Override
    public void setOpacity(float opacity) throws ContentParseException {

    }

    @Override
    public void setDashPhase(float dashPhase) throws ContentParseException {

    }

    @Override
    public void closePath() throws ContentParseException {

    }

    @Override
    public void translate(float tx, float ty) throws ContentParseException {

    }

    @Override
    public void clipRect(float x, float y, float width, float height) throws ContentParseException {

    }

    /**
     * Like every method here, ignoring the call also means no ContentParseException is ever
     * raised.
     */
    @Override
    public void rotate(float angle) throws ContentParseException {

    }
}
