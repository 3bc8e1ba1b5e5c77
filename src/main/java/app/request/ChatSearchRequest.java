/*
 * Holds the lists of people that a conversation or meet request names, and carries them between
 * screens as a Parcelable. The getters and setters hand over the lists themselves, not copies, so
 * a change through a getter changes the request. writeToParcel and the Parcel constructor must
 * handle the fields in the same order: five string lists, then one Bundle holding the
 * cross-organization map.
 */
package app.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people a conversation or meet request is about: user ids, emails, phone numbers, team ids
 * and the unique ids inside and across organizations.
 */
public class ChatSearchRequest implements Parcelable {
    /** The intent extra under which a picked request comes back to its caller. */
    public static final String EXTRA = "chat_search_request";

    /**
     * The fields start as empty lists because the Parcel constructor's body runs after these
     * initializers and fills the lists in place with readStringList.
     */
    private List<String> userIds = new ArrayList<>();
    private List<String> emails = new ArrayList<>();
    private List<String> phoneNumbers = new ArrayList<>();
    private List<String> teamIds = new ArrayList<>();
    private List<String> uniqueIds = new ArrayList<>();
    private Map<String, List<String>> crossOrgUniqueIds = new HashMap<>();

    public List<String> getUserIds() {
        return userIds;
    }

    /**
     * Stores the given list itself; null is accepted here, and isEmpty treats a null list as
     * empty.
     */
    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    public void setCrossOrgUniqueIds(Map<String, List<String>> crossOrgUniqueIds) {
        this.crossOrgUniqueIds = crossOrgUniqueIds;
    }

    /** True when no one is named in any of the lists. */
    public boolean isEmpty() {
        // True only when every list and the map are null or empty; a map holding an org with an
        // empty list still counts as not empty.
        return isEmpty(userIds) && isEmpty(emails) && isEmpty(phoneNumbers) && isEmpty(teamIds)
                && isEmpty(uniqueIds) && (crossOrgUniqueIds == null || crossOrgUniqueIds.isEmpty());
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    public ChatSearchRequest() {
    }

    protected ChatSearchRequest(Parcel in) {
        in.readStringList(userIds);
        in.readStringList(emails);
        in.readStringList(phoneNumbers);
        in.readStringList(teamIds);
        in.readStringList(uniqueIds);
        // The map arrives as a Bundle keyed by org; an org whose value was written as null is read
        // back with a null list.
        Bundle crossOrg = in.readBundle(getClass().getClassLoader());
        if (crossOrg != null) {
            for (String org : crossOrg.keySet()) {
                crossOrgUniqueIds.put(org, crossOrg.getStringArrayList(org));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(userIds);
        dest.writeStringList(emails);
        dest.writeStringList(phoneNumbers);
        dest.writeStringList(teamIds);
        dest.writeStringList(uniqueIds);
        Bundle crossOrg = new Bundle();
        if (crossOrgUniqueIds != null) {
            for (Map.Entry<String, List<String>> entry : crossOrgUniqueIds.entrySet()) {
                // Values are copied into ArrayLists because Bundle stores string lists only as
                // ArrayList. A null map writes an empty Bundle, which reads back as an empty map.
                crossOrg.putStringArrayList(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            }
        }
        dest.writeBundle(crossOrg);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable needs this creator to rebuild a request from a Parcel, for example when it is
     * read back from an intent extra.
     */
    public static final Creator<ChatSearchRequest> CREATOR = new Creator<ChatSearchRequest>() {
        @Override
        public ChatSearchRequest createFromParcel(Parcel in) {
            return new ChatSearchRequest(in);
        }

        @Override
        public ChatSearchRequest[] newArray(int size) {
            return new ChatSearchRequest[size];
        }
    };
}
