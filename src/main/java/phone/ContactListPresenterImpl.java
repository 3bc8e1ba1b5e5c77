/*
 * Each time a view attaches, gives the picker the current telephone number list from
 * LiveMeetManager. The other lifecycle calls only clear the view or do nothing.
 */
package phone;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class ContactListPresenterImpl implements ContactListPresenter {

    private ContactListView view;

    @Override
    public void initialize(Void v) {
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(ContactListView view) {
        this.view = view;
        this.view.setListItems(LiveMeetManager.getInstance().getTelephoneNumbers());
    }
}
