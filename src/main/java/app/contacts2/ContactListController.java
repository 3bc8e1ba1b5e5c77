/*
 * Adds no members to UserProfileContract.UserProfilePresenter and inherits all its behaviour.
 */
package app.contacts2;

import com.belrazo.mepsdk.profile.UserProfileContract;

public class ContactListController extends UserProfileContract.UserProfilePresenter {
}
