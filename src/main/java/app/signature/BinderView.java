/*
 * Screen operations the signature presenter calls beyond the base view: closing, reloading items,
 * retry and error states, save results, the binder root and the signee list.
 */
package app.signature;

import app.page.BaseView;

import java.util.List;

import app.model2.SignDocument;
import app.model2.User;

public interface BinderView extends BaseView {
    void closeView();

    void refreshItems();

    void showRetry();

    void setSaveResult(boolean val);

    void setPermissionError(boolean e);

    void setBinderRoot(String binderId, SignDocument e);

    void showItems(List<User> items);

    void setEditable(boolean b);
}
