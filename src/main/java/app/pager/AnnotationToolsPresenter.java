/*
 * Presenter contract that lists annotation tools and is initialized with a Context.
 */
package app.pager;

import app.tools.ToolItem;

import android.content.Context;

import java.util.List;

import app.page.Presenter;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    List<ToolItem> getAnnotationTools();
}
