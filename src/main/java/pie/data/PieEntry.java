/*
 * Chart entry that carries a value and a text label; the x passed to Entry is fixed at 0, and
 * reading it through getX logs a deprecation notice.
 */
package pie.data;

import android.util.Log;

public class PieEntry extends Entry {

    private String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    /**
     * Returns always 0f.
     */
    @Override
    @Deprecated
    public float getX() {
        Log.i("DEPRECATED", "Pie entries do not have x values");
        return super.getX();
    }

    public String getLabel() {
        return label;
    }
}
