package app.home;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.List;

import app.interactor.PresenceInteractor;
import app.actionitems.AppItem;
import app.model2.Feed;
import app.model2.CurrentUser;
import app.model2.UserBinder;

/**
 * The signed-in user's own profile screen that a MyProfileContract presenter (and, as a
 * PresenceView, its presence presenter) reports to: the profile, its presence and QR code, the
 * counts, the quick links, feeds and binders, progress, and what a sign-out leaves behind.
 */
public interface MyProfileView extends PresenceView {

    void showProfile(CurrentUser profile);

    void showPresence(PresenceInteractor.PresenceData data, CurrentUser profile);

    void showCover(Bitmap cover, boolean isImageLoaded);

    void updateUnreadCount(int unreadCount);

    void updateCount(int count);

    void showMainWindow();

    void resetSsoLogin();

    void showItems(List<AppItem> items);

    void showApps(List<AppItem> apps);

    void showUserBinders(Collection<UserBinder> users);

    void showReplies(List<AppItem> replies);

    void showFeeds(List<Feed> feeds);
}
