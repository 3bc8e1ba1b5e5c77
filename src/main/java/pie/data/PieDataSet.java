/*
 * Pie chart data set that holds PieEntry values plus drawing settings: the gap between slices, how
 * far a selected slice shifts, where the x and y value labels sit, the label text colour, and the
 * value-line length and offset settings. Other code reads these settings through the
 * PieDataSetInterface getters. The two setters take dp and store pixels through Utils.toPixels.
 */
package pie.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet extends EntryDataSet<PieEntry> implements PieDataSetInterface {

    /**
     * the space in pixels between the pie-slices
     */
    private float sliceSpace = 0f;

    /**
     * indicates the selection distance of a pie slice
     */
    private float selectionShift = 18f;

    private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE;

    private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;

    private int valueTextColor = Color.BLACK;

    private float valueLinePart1Length = 1.f;

    private float valueLinePart2Length = 75f;

    private float valueLinePart1OffsetPercentage = 0.3f;

    private boolean variableValueLength = true;

    /**
     * No initializer is given, so this starts as false.
     */
    private boolean drawHighlighted;

    private float valueLinePart2OffsetPercentage = 0.4f;

    public PieDataSet(List<PieEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public float getSelectionShift() {
        return selectionShift;
    }

    @Override
    protected void addEntry(PieEntry e) {

        // Null entries are dropped silently and never reach appendEntry.
        if (e == null)
            return;

        appendEntry(e);
    }

    /**
     * Sets the distance that pie slices are "shifted" when
     * selected in dp.
     */
    public void setSelectionShift(float dist) {
        // The value is stored in pixels, while the default of 18 is assigned as is, without
        // conversion.
        selectionShift = Utils.toPixels(dist);
    }

    /**
     * Sets the space that is left out between the piechart-slices in dp.
     * Default: 0 --> no space, maximum 20f
     */
    public void setSliceSpace(float spaceDp) {

        // Clamps to the range 0 to 20 dp before conversion: 25 becomes 20, -3 becomes 0, and 12
        // passes through unchanged.
        if (spaceDp > 20f)
            spaceDp = 20f;
        if (spaceDp < 0f)
            spaceDp = 0f;

        sliceSpace = Utils.toPixels(spaceDp);
    }

    @Override
    public float getSliceSpace() {
        return sliceSpace;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public ValuePosition getXValuePosition() {
        return xValuePosition;
    }

    @Override
    public ValuePosition getYValuePosition() {
        return yValuePosition;
    }

    @Override
    public boolean isVariableValueLength() {
        return variableValueLength;
    }

    @Override
    public float getValueLinePart2Length() {
        return valueLinePart2Length;
    }

    @Override
    public boolean isDrawHighlighted() {
        return drawHighlighted;
    }

    @Override
    public float getValueLinePart1Length() {
        return valueLinePart1Length;
    }

    @Override
    public float getValueLinePart1OffsetPercentage() {
        return valueLinePart1OffsetPercentage;
    }

    @Override
    public float getValueLinePart2OffsetPercentage() {
        return valueLinePart2OffsetPercentage;
    }

    /**
     * Where a value label sits relative to its slice; the x and y positions both default to
     * INSIDE_SLICE.
     */
    public enum ValuePosition {
        INSIDE_SLICE,
        OUTSIDE_SLICE
    }
}
