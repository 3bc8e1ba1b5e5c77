package app.page;

/**
 * A BaseView that shows a list of data items for its host.
 *
 * @param <H> the host of the view
 * @param <T> the type of the items
 */
public interface BaseDataView<H, T> extends BaseView {
}
