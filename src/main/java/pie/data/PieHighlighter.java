/*
 * Finds a highlight's entry by its data set index, using the highlight's x, truncated to int, as
 * the entry index.
 */
package pie.data;

public class PieHighlighter extends Highlighter<updateDismissedTime.PieDataProvider> {

    @Override
    public Entry getEntryForHighlight(handleFinalizeSignatureResponse.Highlight highlight) {
        return getDataSetByIndex(highlight.getDataSetIndex()).getEntryForIndex((int) highlight.getX());
    }
}
