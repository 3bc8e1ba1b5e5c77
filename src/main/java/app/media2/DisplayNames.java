/*
 * Produces display strings for people in binders, feeds and sessions: names with fallback chains,
 * initials, and split parts of a name. Most name methods return an empty string for null input.
 * External accounts are replaced by the HIDDEN_EXTERNAL string while MepCoreManager is not
 * connected. The ForBinder variants show only the first name of internal users in SR or ACD
 * binders. Initials come from combineInitials, which picks a character for each name part by its
 * class, using the three patterns.
 */
package app.media2;

import app.interactor.AppContext;

import android.text.TextUtils;

import app.binder2.MepCoreManager;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.SessionParticipant;
import app.model2.User;
import app.model2.UserBinder;
import app.res.R;

import com.belrazo.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.name.PersonNameFormatter;

public class DisplayNames {

    /**
     * Tag for the warnings logged by actorFullNameFromFeed.
     */
    private static final String  logTag = "p1";
    private static       Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+"); // 汉字
    /**
     * Matches one ASCII capital. It is applied to a first character that is already upper-cased,
     * so non-ASCII letters never match.
     */
    private static       Pattern upperPattern   = Pattern.compile("[A-Z]");            // 大写字母
    private static final Pattern digitPattern   = Pattern.compile("[0-9]");

    /**
     * Order: null gives an empty string, and hidden external accounts give the placeholder. Owner
     * collaborators get their team name. Otherwise the result is the first non-blank of first
     * name, last name, display name and email, and with none of them the lowercased UNKNOWN_USER
     * string. Example: a blank first name and last name Lee give Lee.
     */
    public static String userDisplayName(User user) {
        if (user == null) return "";
        if (user.isExternalAccount() && !canSeeHidden()) return AppContext.getResourceString(R.string.HIDDEN_EXTERNAL);
        if (user instanceof BoardCollaborator) {
            BoardCollaborator contact = (BoardCollaborator) user;
            if (contact.isOwner()) return contact.getTeamName();
        }
        String name = user.getFirstName();
        if (UrlUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getDisplayName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getEmail();
        }

        if (UrlUtils.isBlank(name)) {
            return AppContext.getResourceString(R.string.UNKNOWN_USER).toLowerCase();
        }

        return name;
    }

    public static String userDisplayNameForBinder(User user, Board binder) {
        if (user == null) return "";

        // Internal users in SR or ACD binders get their first name with no fallback, even when it
        // is blank.
        if (binder != null && (binder.isSr() || binder.isAcd()) && user.isInternalUser()) {
            return user.getFirstName();
        }
        return userDisplayName(user);
    }

    /**
     * Unlike userDisplayName, the display name is tried first, and owners do not get a team name.
     */
    public static String userFullName(User user) {
        if (user == null) return "";

        if (!canSeeHidden() && user.isExternalAccount()) return AppContext.getResourceString(R.string.HIDDEN_EXTERNAL);

        String name = user.getDisplayName();
        if (UrlUtils.isBlank(name)) {
            name = user.getFirstName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getEmail();
        }

        if (name == null || TextUtils.isEmpty(name)) {
            return AppContext.getResourceString(R.string.UNKNOWN_USER).toLowerCase();
        }
        return name;
    }

    public static String userFullNameForBinder(User user, Board binder) {
        if (user == null) return "";

        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isInternalUser()) {
            return user.getFirstName();
        }

        return userFullName(user);
    }

    /**
     * This applies the same first-name rule as userFullNameForBinder, but checks isSr on a
     * UserBinder.
     */
    public static String binderUserFullName(User user, UserBinder userBinder) {
        if (user == null) return "";

        if (userBinder != null && (userBinder.isAcd() || userBinder.isSr()) && user.isInternalUser()) {
            return user.getFirstName();
        }

        return userFullName(user);
    }

    /**
     * Applies the same rule as userFullNameForBinder, using the feed's user ref as the binder. A
     * missing feed or actor is logged and gives an empty string.
     */
    public static String actorFullNameFromFeed(Feed feed) {
        if (feed == null) {
            Log.w(logTag, "getActorFullNameFromFeed: no feed object!");
            return "";
        }
        
        Board binder = feed.getUserRef();
        User user = feed.getActor2();
        if (user != null) {
            if (binder != null && (binder.isAcd() || binder.isSr()) && user.isInternalUser()) {
                return user.getFirstName();
            }

            return userFullName(user);
        }

        Log.w(logTag, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
        return "";
    }

    /**
     * Owners and groups show their team name; otherwise display name, then email, and finally an
     * empty string instead of the unknown-user text.
     */
    public static String contactDisplayName(BoardCollaborator contact) {
        if (contact == null) return "";
        if (contact.isExternalAccount() && !canSeeHidden()) return AppContext.getResourceString(R.string.HIDDEN_EXTERNAL);

        if (contact.isOwner() || contact.isGroupType()) {
            return contact.getTeamName();
        }

        String name = contact.getDisplayName();
        if (UrlUtils.isBlank(name)) {
            name = contact.getEmail();
        }

        if (UrlUtils.isBlank(name)) return "";

        return name;
    }

    public static String contactDisplayNameForBinder(BoardCollaborator contact, Board binder) {
        if (contact == null) return "";
        if (binder != null && (binder.isAcd() || binder.isSr()) && contact.isInternalUser()) return contact.getFirstName();

        return contactDisplayName(contact);
    }

    /**
     * Collaborators go through contactDisplayName. Other users get display name, then email, with
     * no hidden-external check.
     */
    public static String fallbackName(User contact) {
        if (contact == null) return "";

        if (contact instanceof BoardCollaborator) {
            BoardCollaborator target = (BoardCollaborator) contact;
            return contactDisplayName(target);
        }

        String name = contact.getDisplayName();
        if (UrlUtils.isBlank(name)) {
            name = contact.getEmail();
        }
        if (UrlUtils.isBlank(name)) return "";
        return name;
    }

    public static String feedSubtitle(Feed feed) {
        if (feed == null || feed.getEffectedUser() == null) return "";

        return preferredName(feed.getEffectedUser());
    }

    /**
     * The user must not be null. Takes the upper-cased first character of the first and last name,
     * using the display name only when both are empty. If either character is not A-Z the whole
     * result is empty. Example: ann and lee give AL, while Émile and Lee give an empty string.
     */
    public static String initials(User user) {
        StringBuilder initialsbuilder = new StringBuilder();

        String firstname = user.getFirstName();
        String lastname = user.getLastName();
        if (TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)) {
            firstname = user.getDisplayName();
        }

        if (!TextUtils.isEmpty(firstname)) {
            String initials = firstname.substring(0, 1).toUpperCase();
            Matcher matcher = upperPattern.matcher(initials);
            if (matcher.find()) {
                initialsbuilder.append(initials);
            } else {
                return "";
            }
        }
        if (!TextUtils.isEmpty(lastname)) {
            String initials = lastname.substring(0, 1).toUpperCase();
            Matcher matcher = upperPattern.matcher(initials);
            if (matcher.find()) {
                initialsbuilder.append(initials);
            } else {
                return "";
            }
        }
        return initialsbuilder.toString();
    }

    /**
     * The first non-blank of first name, last name and display name, else an empty string.
     */
    public static String plainName(SessionParticipant p) {
        if (p == null) return "";

        String name = p.getFirstName();
        if (UrlUtils.isBlank(name)) {
            name = p.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = p.getDisplayName();
        }
        if (UrlUtils.isBlank(name)) return "";

        return name;
    }

    /**
     * No null check and no fallback: returns the first name as stored.
     */
    public static String primaryName(User contact) {
        return contact.getFirstName();
    }

    /**
     * Builds a name from only the given first and last parts and formats it for the default
     * locale.
     */
    public static String formatPersonName(String firstname, String lastname) {
        PersonNameFormatter formatter = new PersonNameFormatter(null, null, null, null, Locale.getDefault());
        PersonNameFormatter.Name name = new PersonNameFormatter.Name(null, firstname, null, lastname, null);
        formatter.setName(name);
        return formatter.format(name, true, false);
    }

    /**
     * Picks one character per name part by its class. An ASCII letter, digit or other symbol adds
     * its upper-cased first character, so john and smith give JS, and 7up and x give 7X. A Chinese
     * first name adds the whole first name only when lastName is blank, and otherwise nothing. A
     * Chinese last name replaces everything built so far with the whole last name. Blank parts add
     * nothing.
     */
    public static String combineInitials(String firstName, String lastName) {
        StringBuilder nickName = new StringBuilder();
        if (!UrlUtils.isBlank(firstName)) {
            String initial = firstName.substring(0, 1).toUpperCase();
            Matcher matcher = upperPattern.matcher(initial);
            if (matcher.find()) {
                nickName.append(initial);      // 首字母是大写
            } else {
                matcher = chinesePattern.matcher(initial);
                if (matcher.find()) {
                    // 首字母是汉字

                    // 没有last name时，需要把first name中的汉字放入nickName中(也就是说名字中没有英文字母)
                    if (UrlUtils.isBlank(lastName)) {
                        nickName.append(firstName);
                    }
                } else {
                    matcher = digitPattern.matcher(initial);
                    if (matcher.find()) {
                        // 名字的首字母为阿拉伯数字
                        nickName.append(initial);      // 首字母是数字
                    } else {
                        // 不是汉字，不是大写英文字母，也不是数字，如"#"等，直接使用
                        nickName.append(initial);
                    }
                }
            }
        }

        if (!UrlUtils.isBlank(lastName)) {
            String initial = lastName.substring(0, 1).toUpperCase();
            Matcher matcher = upperPattern.matcher(initial);
            if (matcher.find()) {
                nickName.append(initial);
            } else {
                matcher = chinesePattern.matcher(initial);
                if (matcher.find()) {
                    // 姓的首字母是汉字，直接用名字中的汉字作为nickName
                    nickName = new StringBuilder();
                    nickName.append(lastName);
                } else {
                    matcher = digitPattern.matcher(initial);
                    if (matcher.find()) {
                        // 姓的首字母为阿拉伯数字
                        nickName.append(initial);
                    } else {
                        // 不是汉字，不是大写英文字母，也不是数字，直接使用
                        nickName.append(initial);
                    }
                }
            }
        }

        return nickName.toString();
    }

    /**
     * A null contact gives #. With both name parts blank, the initial is taken from the email.
     */
    public static String initialsOfContact(SessionParticipant contact) {
        if (contact == null) return "#";

        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (UrlUtils.isBlank(firstName) && UrlUtils.isBlank(lastName)) {
            return combineInitials(contact.getEmail(), "");
        }

        return combineInitials(firstName, lastName);
    }

    /**
     * Like initialsOfContact, except that a blank first and last name falls back to the display
     * name first, then to the email.
     */
    public static String initialsOfUser(User contact) {
        if (contact == null) return "#";

        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (UrlUtils.isBlank(firstName) && UrlUtils.isBlank(lastName)) {
            String displayName = contact.getDisplayName();
            if (UrlUtils.isBlank(displayName)) {
                return combineInitials(contact.getEmail(), "");
            }
            return combineInitials(displayName, "");
        }
        return combineInitials(firstName, lastName);
    }

    /**
     * Owners get their team name before any hidden-external check, so it shows even while
     * disconnected. Everyone else goes through contactDisplayName.
     */
    public static String preferredName(BoardCollaborator contact) {
        if (contact == null) return "";
        if (contact.isOwner()) {
            return contact.getTeamName();
        }
        return contactDisplayName(contact);
    }

    public static String preferredNameForBinder(BoardCollaborator contact, Board binder) {
        if (contact == null) return "";
        if (binder != null && (binder.isAcd() || binder.isSr()) && contact.isInternalUser()) {
            return contact.getFirstName();
        }

        return preferredName(contact);
    }

    /**
     * Commas become spaces before splitting, so Doe, John splits into Doe, an empty part and John,
     * and gives Doe. A single word is returned as given, so Doe, keeps its comma.
     */
    public static String firstNameOf(String name) {
        String fullName = "";
        if (!TextUtils.isEmpty(name)) {
            fullName = name.replace(",", " ");
            String[] names = fullName.split(" ");
            if (names.length > 1) {
                fullName = names[0].trim();
            } else {
                fullName = name;
            }
        }

        return fullName;
    }

    /**
     * Drops the first word and one separator, then trims. Ann Lee Smith gives Lee Smith, Doe, John
     * gives John, and a single word gives an empty string.
     */
    public static String remainingNameOf(String name) {
        String fullName = "";
        if (!TextUtils.isEmpty(name)) {
            fullName = name.replace(",", " ");
            String[] names = fullName.split(" ");
            if (names.length > 1) {
                fullName = fullName.substring(names[0].length()+1);
                fullName = fullName.trim();
            } else {
                fullName = "";
            }
        }
        return fullName;
    }

    /**
     * External accounts are shown by name only while MepCoreManager reports a connection.
     */
    private static boolean canSeeHidden() {
        return MepCoreManager.getInstance().isConnected();
    }

    /** The same as userFullNameForBinder. */
    public static String userNameInBinder(User user, Board binder) {
        return userFullNameForBinder(user, binder);
    }

    /** The user's full name, as userFullName gives it. */
    public static String getFullName(User user) {
        return userFullName(user);
    }
}
