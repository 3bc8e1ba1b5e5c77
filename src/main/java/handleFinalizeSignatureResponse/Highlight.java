package handleFinalizeSignatureResponse;

/**
 * A highlighted value of a chart: the x of the entry and the index of its data set.
 */
public class Highlight {

    private final float x;

    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
