package app.home;

import app.model2.CurrentUser;
import app.page.Presenter;

/**
 * The presenter of the signed-in user's own profile screen: it starts loading the profile and
 * its feeds, signs the user out, and gives the current user.
 */
public interface MyProfileContract extends Presenter<MyProfileView, Void> {

    void start();

    void logout();

    CurrentUser getCurrentUser();
}
