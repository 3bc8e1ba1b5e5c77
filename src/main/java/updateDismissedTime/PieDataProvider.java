package updateDismissedTime;

import pie.data.PieDataSet;

/**
 * What a pie chart hands its highlighter: its data sets, by index.
 */
public interface PieDataProvider {
    PieDataSet getDataSetByIndex(int index);
}
