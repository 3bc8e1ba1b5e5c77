/*
 * Reads an organization member's group id, user group id and org name from the team_id, org_id and
 * org_name properties, overriding the User getters.
 */
package app.model2;

public class OrgMember extends User {
    @Override
    public String getGroupId() {
        return super.getStringProperty("team_id");
    }

    @Override
    public String getUserGroupId() {
        return super.getStringProperty("org_id");
    }

    @Override
    public String getOrgName() {
        return super.getStringProperty("org_name");
    }

}
