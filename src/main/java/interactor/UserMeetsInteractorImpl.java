package interactor;

import app.interactor.UserMeetsInteractor;

/**
 * The user's meets, over UserMeetsInteractor, as the dashboard creates them.
 */
public class UserMeetsInteractorImpl extends UserMeetsInteractor {
}
