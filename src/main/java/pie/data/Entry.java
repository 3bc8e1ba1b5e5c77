package pie.data;

/**
 * One point of a chart's data: an x and a y value.
 */
public class Entry {

    private float x;

    private float y;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
