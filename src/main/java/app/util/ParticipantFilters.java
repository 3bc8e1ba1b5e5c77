/*
 * Turns a participant list into a ChatSearchRequest. Users other than the current one add their
 * user id, or their email when the id is empty, and teams add a non-empty team id. Each id list is
 * created only when its first entry arrives. A null input returns null, while an empty list still
 * returns a new request with nothing added.
 */
package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.contact.ContactInfo;
import app.model2.Team;
import app.model2.User;
import app.request.ChatSearchRequest;

public class ParticipantFilters {

    public static ChatSearchRequest buildFilter(List<ContactInfo> participants) {
        ChatSearchRequest filter = null;
        if (participants != null) {
            filter = new ChatSearchRequest();
            for (ContactInfo contact : participants) {
                Object item = contact.getItem();
                if (item instanceof User) {
                    User user = (User) item;
                    if (!user.isMyself2()) {
                        if (!TextUtils.isEmpty(user.getUserId())) {
                            if (filter.getUserIds() == null) {
                                filter.setUserIds(new ArrayList<>());
                            }
                            // Duplicates are not filtered, so a user listed twice adds the same id
                            // twice.
                            filter.getUserIds().add(user.getUserId());
                        } else if (!TextUtils.isEmpty(user.getEmail())) {
                            if (filter.getEmails() == null) {
                                filter.setEmails(new ArrayList<>());
                            }
                            filter.getEmails().add(user.getEmail());
                        }
                    }
                } else if (item instanceof Team) {
                    Team team = (Team) item;
                    if (!TextUtils.isEmpty(team.getTeamId())) {
                        if (filter.getTeamIds() == null) {
                            filter.setTeamIds(new ArrayList<>());
                        }
                        filter.getTeamIds().add(team.getTeamId());
                    }
                }
            }
        }

        return filter;
    }
}
