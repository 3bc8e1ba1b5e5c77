/*
 * TextSink that ignores the text calls it implements, shared through INSTANCE and open to
 * subclassing through its protected constructor.
 */
package pdf.graphics;

public class NoOpTextSink implements TextSink {
    public static final NoOpTextSink INSTANCE = new NoOpTextSink();

    protected NoOpTextSink() {
    }

    @Override
    public void beginText() throws ContentParseException {

    }

    @Override
    public void endText() throws ContentParseException {

    }

    @Override
    public void moveText(float tdx, float tdy) throws ContentParseException {

    }
}
