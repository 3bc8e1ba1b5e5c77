package invite;

/** The invite screen's presenter as InviteActivity drives it: started with its data, then given the view. */
public interface InvitePresenter {

    void init(Object data);

    void setView(InviteView view);
}
