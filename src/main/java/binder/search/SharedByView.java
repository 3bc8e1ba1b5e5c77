/*
 * View that receives the selected shared-by contacts from SharedByPresenter.
 */
package binder.search;

import app.contact.ContactInfo;
import app.page.BaseView;

import java.util.List;

public interface SharedByView extends BaseView {

    void setSharedByUsers(List<ContactInfo> members);

}
