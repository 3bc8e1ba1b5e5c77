package app.todo;

import app.page.BaseView;

/**
 * The view for displaying todo
 * <p/>
 */
public interface TodoView extends BaseView {

    /**
     * The presenter calls this after creation and all follow-up updates finish.
     */
    void close();

}//end interface
