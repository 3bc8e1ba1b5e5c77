package app.model2;

/**
 * Maps the group, user group and org name getters onto org-member keys.
 */
public class OrgMember extends User {
    @Override
    public String getGroupId() {
        return super.getString("team_id");
    }

    @Override
    public String getUserGroupId() {
        return super.getString("org_id");
    }

    @Override
    public String getOrgName() {
        return super.getString("org_name");
    }

}
