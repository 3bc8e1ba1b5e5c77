package invite;

/** Holds the invite screen's start data and view; the screen does the picking itself. */
public class InvitePresenterImpl implements InvitePresenter {

    private Object data;
    private InviteView view;

    @Override
    public void init(Object data) {
        this.data = data;
    }

    @Override
    public void setView(InviteView view) {
        this.view = view;
    }
}
