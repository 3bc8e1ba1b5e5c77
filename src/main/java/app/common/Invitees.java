package app.common;

import java.util.List;
import java.util.Map;

/**
 * The people asked into a board at once: by email, user id, unique id, team, and unique ids of
 * other orgs keyed by org id.
 */
public class Invitees {
    private final List<String> emails;
    private final List<String> userIds;
    private final List<String> uniqueIds;
    private final List<String> teamIds;
    private final Map<String, List<String>> crossOrgUniqueIds;

    public Invitees(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds,
                    Map<String, List<String>> crossOrgUniqueIds) {
        this.emails = emails;
        this.userIds = userIds;
        this.uniqueIds = uniqueIds;
        this.teamIds = teamIds;
        this.crossOrgUniqueIds = crossOrgUniqueIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }
}
