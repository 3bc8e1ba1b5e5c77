/*
 * Forwards contact lists from EventBus payloads to the attached SharedByView while a view is
 * attached.
 */
package binder.search;

import app.contact.ContactInfo;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.model.Payload;

import java.util.List;

public  class SharedByPresenter implements FilterPresenter {

    private SharedByView view;

    @Override
    public void detachView() {
        this.view = null;
        // attachView registers and detachView unregisters, so the two must alternate; registering
        // the same subscriber twice makes EventBus throw.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initialize(Void arg) {

    }

    @Override
    public void cleanup() {

    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getCode()) {
            // Codes 207 and 208 both carry a ContactInfo list as their target, which is cast
            // unchecked; all other codes are ignored.
            case 207:
            case 208:
                List<ContactInfo> mentions = (List<ContactInfo>) payload.getTarget();
                // Copies the field to a local before the null check so detachView cannot clear it
                // between the check and the call.
                SharedByView theView = this.view;
                if (theView != null) {
                    theView.setSharedByUsers(mentions);
                }
                break;
            default:
                // ignore
        }
    }

    @Override
    public void attachView(SharedByView view) {
        this.view = view;
        EventBus.getDefault().register(this);
    }

}
