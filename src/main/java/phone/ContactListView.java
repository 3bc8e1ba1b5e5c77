/*
 * View side of the picker, which receives the full list of entries to display.
 */
package phone;

import app.page.BaseView;

import java.util.List;

import app.model2.ElementRef;

public interface ContactListView extends BaseView {
    public void setListItems(List<ElementRef> items);
}
