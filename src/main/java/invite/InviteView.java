package invite;

/** The screen an InvitePresenter is attached to (InviteActivity). */
public interface InviteView {
}
