package pdf.graphics;

/**
 * Target for the text-object calls of a content stream (begin, end, move of the text position).
 * Every method may throw ContentParseException; NoOpTextSink implements all of them as empty.
 */
public interface TextSink {
    void beginText() throws ContentParseException;

    void endText() throws ContentParseException;

    void moveText(float tdx, float tdy) throws ContentParseException;
}
