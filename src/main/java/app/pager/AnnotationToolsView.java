/*
 * View contract that receives the list of active annotation tools.
 */
package app.pager;

import app.page.BaseView;

import app.tools.ToolItem;

import java.util.List;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<ToolItem> toolItems);
}
