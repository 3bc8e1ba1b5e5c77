package pie.data;

import handleFinalizeSignatureResponse.Highlight;

/**
 * Finds the entry of a chart's data that a highlight points at, through the chart's data provider.
 */
public abstract class Highlighter<T extends updateDismissedTime.PieDataProvider> {

    protected T provider;

    public void setProvider(T provider) {
        this.provider = provider;
    }

    public abstract Entry getEntryForHighlight(Highlight highlight);

    protected PieDataSet getDataSetByIndex(int index) {
        return provider.getDataSetByIndex(index);
    }
}
