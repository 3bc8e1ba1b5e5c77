/*
 * View contract that receives the pages of a file to list.
 */
package app.pager;

import app.model2.BinderPage;
import app.page.BaseView;

import java.util.List;

public interface FileView extends BaseView {
    void setListItems(List<BinderPage> pages);
}
