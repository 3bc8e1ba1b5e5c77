package pie.data;

/**
 * What a pie chart reads from a pie data set to draw its slices and their value labels.
 */
public interface PieDataSetInterface {
    float getSliceSpace();

    float getSelectionShift();

    int getValueTextColor();

    PieDataSet.ValuePosition getXValuePosition();

    PieDataSet.ValuePosition getYValuePosition();

    boolean isVariableValueLength();

    float getValueLinePart1Length();

    float getValueLinePart2Length();

    float getValueLinePart1OffsetPercentage();

    float getValueLinePart2OffsetPercentage();

    boolean isDrawHighlighted();
}
