package app.session;

import app.interactor.ResultCallback;
import app.page.BaseDataView;

import android.content.Context;

import com.belrazo.binder.ui.action.ActionStatus;
import app.page.BaseActivity;
import app.model2.FileItem;

/**
 * View contract for a session list screen. Rows are FileItem items, added or removed one at
 * a time or cleared as a whole.
 */
public interface SessionView extends BaseDataView<BaseActivity, FileItem> {

    void showDetail(FileItem model);

    void loadData(Context context, ResultCallback<ActionStatus> callback);

    void setMode(int mode);

    void onSelected(ActionStatus status);

    void refresh();

    void dismiss();

    void showError(String errorMsg);

    void clearList();

    void addItem(FileItem item);

    void removeItem(FileItem item);

}
