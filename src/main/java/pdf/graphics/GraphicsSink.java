/*
 * Receives path-building, transform and graphics-state operations as float arguments. Every method
 * declares the unchecked ContentParseException, so an implementation can stop processing from
 * inside any call. NoOpGraphicsSink provides an implementation in which every call is empty.
 */
package pdf.graphics;

public interface GraphicsSink {
    void beginPath() throws ContentParseException;

    void endPath() throws ContentParseException;

    /**
     * arcTo and ellipseTo take the same arguments: two floats, an angle phi, two boolean flags and
     * an end point x, y.
     */
    void arcTo(float lrx, float lry, float phi, boolean large, boolean sweep, float x, float y) throws ContentParseException;

    void setLineWidth(float lineWidth) throws ContentParseException;

    void curveTo(float x0, float y0, float x1, float y1)throws ContentParseException;

    void moveTo(float x, float y) throws ContentParseException;

    void cubicTo(float x0, float y0, float x1, float y1, float x, float y) throws ContentParseException;

    void quadTo(float x0, float y0, float x, float y) throws ContentParseException;

    void lineTo(float x, float y) throws ContentParseException;

    void ellipseTo(float rx, float ry, float phi, boolean arc, boolean sweep, float x, float y) throws ContentParseException;

    /**
     * The six values are passed in order m0 to m5; how they form a matrix is up to the
     * implementation.
     */
    void setTransform(float m0, float m1, float m2, float m3, float m4, float m5) throws ContentParseException;

    void setOrigin(float x, float y) throws ContentParseException;

    void scale(float sx, float sy) throws ContentParseException;

    void setRect(float x, float y, float width, float height) throws ContentParseException;

    void skew(float ax, float ay) throws ContentParseException;

    void setOpacity(float opacity) throws ContentParseException;

    void setDashPhase(float dashPhase) throws ContentParseException;

    void closePath() throws ContentParseException;

    void translate(float tx, float ty) throws ContentParseException;

    void clipRect(float x, float y, float width, float height) throws ContentParseException;

    void rotate(float angle) throws ContentParseException;
}
