/*
 * Stand-in for the Binder SDK core: sign-in. Accounts come from createAccount, REGISTER or the
 * seed file stubs/seed-accounts.json (another file through the system property
 * "binderstub.seed"); a password or a token issued at sign-in is checked against them, nothing
 * else. Each account is an object in the store (email, phone_number, user_id, org_id, status ...)
 * with its user object and its org object (whose "group_users" list holds the org's members).
 */
package binderstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Accounts {
    static final String SEED_PATH = "stubs/seed-accounts.json";

    private final Store store;
    /** Account id by login name (email or phone number). */
    private final Map<String, String> byLogin = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** Account id by the access token issued at its last sign-in. */
    private final Map<String, String> byToken = new HashMap<>();
    private final Map<String, String> orgsByName = new HashMap<>();
    /** The org whose flow templates are shared with the orgs registered (the seed's shared_templates_org). */
    private String sharedTemplatesOrg;
    /** The accounts signed in on this device, in order (LIST_ACCOUNT). */
    private final List<String> listed = new ArrayList<>();
    /** The content libraries' seeded action templates, by library binder (made last, so the other ids stay put). */
    private final Map<String, JSONArray> libraryTemplates = new LinkedHashMap<>();

    Accounts(Store store) {
        this.store = store;
    }

    /** Reads the seed file once; a missing file leaves only the accounts created at run time. */
    void loadSeed() {
        String text = readSeed();
        if (text == null) {
            return;
        }
        try {
            JSONArray orgs = new JSONObject(text).optJSONArray("orgs");
            for (int i = 0; orgs != null && i < orgs.length(); i++) {
                JSONObject o = orgs.getJSONObject(i);
                applyOrgSettings(createOrg(o.getString("name"), o.optString("domain", "")), o);
            }
            JSONArray array = new JSONObject(text).getJSONArray("accounts");
            for (int i = 0; i < array.length(); i++) {
                JSONObject a = array.getJSONObject(i);
                String accountId = create(a.optString("email", null), a.optString("phone_number", null),
                        a.optString("password", ""), a.optString("first_name", ""),
                        a.optString("last_name", ""), a.optString("org_name", ""),
                        a.optString("domain", ""));
                if (a.has("user_type")) {
                    store.update(userId(accountId), "", java.util.Collections.singletonMap("user_type", a.getInt("user_type")));
                }
                // an admin of the org
                if (a.optBoolean("is_org_admin")) {
                    store.update(userId(accountId), "", java.util.Collections.singletonMap("is_org_admin", true));
                }
                // a user whose data the server is still upgrading
                if (a.optBoolean("data_upgrade")) {
                    store.update(userId(accountId), "", java.util.Collections.singletonMap("data_upgrade", true));
                }
            }
            // Settings of orgs that the accounts create (in their order, so the store's ids stay put).
            JSONArray later = new JSONObject(text).optJSONArray("org_settings");
            for (int i = 0; later != null && i < later.length(); i++) {
                JSONObject o = later.getJSONObject(i);
                String orgId = orgsByName.get(o.optString("name", ""));
                if (orgId != null) {
                    applyOrgSettings(orgId, o);
                }
            }
            JSONArray teams = new JSONObject(text).optJSONArray("teams");
            for (int i = 0; teams != null && i < teams.length(); i++) {
                createTeam(teams.getJSONObject(i));
            }
            JSONArray channels = new JSONObject(text).optJSONArray("channels");
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONObject c = channels.getJSONObject(i);
                String channelId = createChannel(c.optString("name", ""), c.optString("org_name", ""));
                JSONArray posts = c.optJSONArray("posts");
                for (int j = 0; channelId != null && posts != null && j < posts.length(); j++) {
                    post(channelId, posts.getJSONObject(j));
                }
            }
            sharedTemplatesOrg = orgsByName.get(new JSONObject(text).optString("shared_templates_org"));
            JSONArray templates = new JSONObject(text).optJSONArray("workflow_templates");
            for (int i = 0; templates != null && i < templates.length(); i++) {
                createWorkflowTemplate(templates.getJSONObject(i));
            }
            // the orgs' content libraries (after all else, so the ids made before stay put)
            for (int i = 0; later != null && i < later.length(); i++) {
                JSONArray libraries = later.getJSONObject(i).optJSONArray("content_libraries");
                for (int j = 0; libraries != null && j < libraries.length(); j++) {
                    createContentLibrary(orgsByName.get(later.getJSONObject(i).optString("name", "")), libraries.getJSONObject(j));
                }
            }
            // the orgs' service request channels, each under the id its sequence gives
            for (int i = 0; later != null && i < later.length(); i++) {
                JSONArray srChannels = later.getJSONObject(i).optJSONArray("sr_channels");
                String orgId = orgsByName.get(later.getJSONObject(i).optString("name", ""));
                for (int j = 0; orgId != null && srChannels != null && j < srChannels.length(); j++) {
                    JSONObject c = srChannels.getJSONObject(j);
                    Map<String, Object> channel = new LinkedHashMap<>();
                    channel.put("name", c.optString("name", ""));
                    channel.put("sequence", c.getLong("sequence"));
                    String channelId = String.format("00000000-0000-0000-0000-%012d", c.getLong("sequence"));
                    store.create(orgId, channelId, channel);
                    store.addToList(orgId, "", "sr_channels", channelId);
                }
            }
            // the clients' live chats (last, so the other ids stay put)
            JSONArray liveChats = new JSONObject(text).optJSONArray("live_chats");
            for (int i = 0; liveChats != null && i < liveChats.length(); i++) {
                createLiveChat(liveChats.getJSONObject(i));
            }
            // the orgs' scheduled workspaces (after the live chats, so the other ids stay put)
            JSONArray scheduled = new JSONObject(text).optJSONArray("scheduled_boards");
            for (int i = 0; scheduled != null && i < scheduled.length(); i++) {
                createScheduledBoard(scheduled.getJSONObject(i));
            }
            for (Map.Entry<String, JSONArray> library : libraryTemplates.entrySet()) {
                for (int i = 0; i < library.getValue().length(); i++) {
                    createTemplate(library.getKey(), library.getValue().getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed file: " + e.getMessage(), e);
        }
    }

    /**
     * A live chat of a client (an ACD binder: is_acd, a conversation, open, acd_sr_status 10) routed to the org's
     * channel of the sequence given, whose owner and member the client is.
     */
    private void createLiveChat(JSONObject c) throws JSONException {
        String userId = userByEmail(c.getString("client"));
        if (userId == null) {
            return;
        }
        Map<String, Object> chat = new LinkedHashMap<>();
        chat.put("is_acd", true);
        chat.put("isconversation", true);
        chat.put("acd_sr_status", 10);
        chat.put("routing_channel", c.getLong("routing_channel"));
        String boardId = store.newId("B");
        Map<String, Object> board = new LinkedHashMap<>(chat);
        board.put("name", c.optString("name", ""));
        board.put("owner_id", userId);
        board.put("owner", userId);
        store.create(boardId, "", board);
        chat.put("access_type", "BOARD_OWNER");
        addMember(boardId, userId, "BOARD_OWNER", "boards", chat);
    }

    /**
     * The user joins the binder: a member item (user_id, and its access type when given) in the
     * binder's "users", and an item of the user naming the binder (board_id, with the properties
     * given) in the user's list.
     */
    private void addMember(String boardId, String userId, String accessType, String userList, Map<String, Object> userBoard) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("user_id", userId);
        if (accessType != null) {
            member.put("type", accessType);
        }
        store.create(boardId, userId, member);
        store.addToList(boardId, "", "users", userId);
        Map<String, Object> item = new LinkedHashMap<>(userBoard);
        item.put("board_id", boardId);
        String userBoardId = store.newId("UB");
        store.create(userId, userBoardId, item);
        store.addToList(userId, "", userList, userBoardId);
    }

    /**
     * A scheduled workspace of an org, as its admin makes one on the server: a binder of board_type
     * 500 (name, org_id, owner) whose scheduled time range (scheduled_start_time,
     * scheduled_end_time) starts the hours given after the seed is read; its workflow has a step
     * per seed step (assignees: the member item of its assignee). The owner and the members are
     * its members, each with an item naming it in their "scheduled_boards".
     */
    private void createScheduledBoard(JSONObject w) throws JSONException {
        String orgId = orgsByName.get(w.optString("org_name", ""));
        String ownerId = userByEmail(w.optString("owner", null));
        if (orgId == null || ownerId == null) {
            return;
        }
        long start = System.currentTimeMillis() + w.optLong("starts_in_hours") * 3_600_000L;
        String boardId = store.newId("B");
        String workflowId = store.newId("W");
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("name", w.optString("name", ""));
        board.put("board_type", 500);
        board.put("org_id", orgId);
        board.put("owner_id", ownerId);
        board.put("owner", ownerId);
        board.put("scheduled_start_time", start);
        board.put("scheduled_end_time", start + w.optLong("duration_hours", 1) * 3_600_000L);
        board.put("workflow", workflowId);
        store.create(boardId, "", board);
        store.create(boardId, workflowId, java.util.Collections.<String, Object>singletonMap("name", w.optString("name", "")));
        store.addToList(boardId, "", "workflows", workflowId);
        List<String> members = new ArrayList<>();
        members.add(ownerId);
        JSONArray emails = w.optJSONArray("members");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            String userId = userByEmail(emails.getString(i));
            if (userId != null && !members.contains(userId)) {
                members.add(userId);
            }
        }
        for (String userId : members) {
            addMember(boardId, userId, userId.equals(ownerId) ? "BOARD_OWNER" : "BOARD_READ_WRITE", "scheduled_boards",
                    java.util.Collections.<String, Object>emptyMap());
        }
        JSONArray steps = w.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            String stepId = store.newId("S");
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("name", s.optString("name", ""));
            step.put("order_number", i + 1);
            step.put("workflow", workflowId);
            String assignee = userByEmail(s.optString("assignee", null));
            if (assignee != null) {
                step.put("assignees", java.util.Collections.singletonList(assignee));
            }
            store.create(boardId, stepId, step);
            store.addToList(boardId, workflowId, "steps", stepId);
        }
    }

    /** Gives the org the settings a seed entry names (group_caps ... user_cap, client_capabilities, idps, support_email). */
    private void applyOrgSettings(String orgId, JSONObject o) throws JSONException {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String key : new String[] {"group_caps", "group_settings", "group_tags", "user_cap", "telephone_conf", "office_hour"}) {
            if (o.has(key)) {
                settings.put(key, o.getJSONObject(key).toString());
            }
        }
        for (String key : new String[] {"timezone", "support_email"}) {
            if (o.has(key)) {
                settings.put(key, o.getString(key));
            }
        }
        if (o.has("client_capabilities")) {
            settings.put("client_capabilities", o.getInt("client_capabilities"));
        }
        if (o.has("idps")) {
            settings.put("idps", o.getJSONArray("idps").toString());
        }
        store.update(orgId, "", settings);
    }

    private static String readSeed() {
        String path = System.getProperty("binderstub.seed", SEED_PATH);
        try {
            File file = new File(path);
            if (file.isFile()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            try (InputStream in = Accounts.class.getResourceAsStream("/seed-accounts.json")) {
                if (in != null) {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    boolean exists(String email, String phone) {
        return find(email, phone) != null;
    }

    /**
     * Creates an org's channel: a binder marked as a subscription, in the "subscription_boards"
     * of each member of the org (a user-board item naming it, as a binder member has in "boards").
     */
    private String createChannel(String name, String orgName) {
        String orgId = orgsByName.get(orgName);
        if (orgId == null) {
            return null;
        }
        String boardId = store.newId("B");
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("name", name);
        board.put("is_subscription", true);
        board.put("org_id", orgId);
        store.create(boardId, "", board);
        for (String userId : store.list(orgId, "", "group_users")) {
            addMember(boardId, userId, null, "subscription_boards", java.util.Collections.<String, Object>emptyMap());
        }
        return boardId;
    }

    /**
     * Posts a comment to a channel as its author (a member), with the feed that tells of it, as
     * CREATE_COMMENT does: its rich_text is the JSON text of the seed's object (or the seed's text).
     */
    private void post(String boardId, JSONObject p) {
        String userId = userByEmail(p.optString("author", null));
        if (userId == null) {
            return;
        }
        String commentId = store.newId("C");
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("rich_text", String.valueOf(p.opt("rich_text")));
        comment.put("text", p.optString("text", ""));
        comment.put("creator", userId);
        comment.put("actor", userId);
        store.create(boardId, commentId, comment);
        store.addToList(boardId, "", "comments", commentId);
        String feedId = store.newId("E");
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("board_comment", commentId);
        feed.put("actor", userId);
        feed.put("board_id", boardId);
        feed.put("timestamp", System.currentTimeMillis());
        feed.put("type", 102);
        Store.Node feedNode = store.create(boardId, feedId, feed);
        feedNode.props.put("feed_sequence", feedNode.props.get("sequence"));
        store.addToList(boardId, "", "feeds", feedId);
    }

    /**
     * Creates an org's team: an object (name, team_type, description, org_id) whose "members" list
     * holds its members' user ids (and "managers" those of a client group's managers), with an
     * item naming it (group_id) in its org's "org_public_teams" and in each member's "groups" (a
     * manager's "managed_teams"); a client group's members name it in their "client_team_ids".
     */
    private void createTeam(JSONObject t) throws JSONException {
        String orgId = orgsByName.get(t.optString("org_name", ""));
        if (orgId == null) {
            return;
        }
        String teamId = store.newId("T");
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("name", t.optString("name", ""));
        team.put("team_type", t.optInt("team_type", 10));
        team.put("description", t.optString("description", ""));
        team.put("org_id", orgId);
        store.create(teamId, "", team);
        Map<String, Object> naming = java.util.Collections.<String, Object>singletonMap("group_id", teamId);
        store.create(orgId, teamId, naming);
        store.addToList(orgId, "", "org_public_teams", teamId);
        String[][] roles = {{"members", "groups"}, {"managers", "managed_teams"}};
        for (String[] role : roles) {
            JSONArray emails = t.optJSONArray(role[0]);
            for (int i = 0; emails != null && i < emails.length(); i++) {
                String userId = userByEmail(emails.getString(i));
                if (userId == null) {
                    continue;
                }
                store.create(teamId, userId, java.util.Collections.<String, Object>singletonMap("user_id", userId));
                store.addToList(teamId, "", role[0], userId);
                store.create(userId, teamId, naming);
                store.addToList(userId, "", role[1], teamId);
                if (team.get("team_type").equals(20) && role[0].equals("members")) {
                    store.addToList(userId, "", "client_team_ids", teamId);
                }
            }
        }
        relateManagers(teamId);
    }

    /**
     * A client group's managers each get a relation (in their "relations") with each of its
     * members: the relation item names the member's user_id.
     */
    private void relateManagers(String teamId) {
        for (String managerId : store.list(teamId, "", "managers")) {
            for (String memberId : store.list(teamId, "", "members")) {
                String relationId = store.newId("R");
                store.create(managerId, relationId,
                        java.util.Collections.<String, Object>singletonMap("user_id", memberId));
                store.addToList(managerId, "", "relations", relationId);
            }
        }
    }

    /** Creates the account, its user and, by name, its org; returns the account id. */
    String create(String email, String phone, String password, String firstName, String lastName,
                  String orgName, String domain) {
        String userId = store.newId("U");
        String orgId = createOrg(orgName, domain);
        String name = (firstName + " " + lastName).trim();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", userId);
        user.put("email", email);
        user.put("phone_number", phone);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("name", name);
        user.put("org_id", orgId);
        user.put("has_password", password != null && !password.isEmpty());
        store.create(userId, "", user);

        store.create(orgId, userId, java.util.Collections.<String, Object>singletonMap("user_id", userId));
        store.addToList(orgId, "", "group_users", userId);

        String accountId = store.newId("A");
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("email", email);
        account.put("phone_number", phone);
        account.put("user_id", userId);
        account.put("org_id", orgId);
        account.put("domain", domain);
        account.put("status", "LOGGED_OUT");
        store.create(accountId, "", account);
        if (email != null && !email.isEmpty()) {
            byLogin.put(email.toLowerCase(), accountId);
        }
        if (phone != null && !phone.isEmpty()) {
            byLogin.put(phone, accountId);
        }
        passwords.put(accountId, password == null ? "" : password);
        return accountId;
    }

    /** The id of the org of this name, created (with its domain) when there is none yet. */
    String createOrg(String orgName, String domain) {
        String orgId = orgsByName.get(orgName);
        if (orgId == null) {
            orgId = store.newId("O");
            Map<String, Object> org = new LinkedHashMap<>();
            org.put("name", orgName);
            org.put("domain", domain);
            store.create(orgId, "", org);
            orgsByName.put(orgName, orgId);
        }
        return orgId;
    }

    /** The id of the org whose flow templates are shared with every org registered; null when none is. */
    String sharedTemplatesOrg() {
        return sharedTemplatesOrg;
    }

    boolean hasOrg(String orgName) {
        return orgsByName.containsKey(orgName);
    }

    /** The account id of the email, or else of the phone number; null when none has it. */
    String find(String email, String phone) {
        if (email != null && !email.isEmpty()) {
            return byLogin.get(email.toLowerCase());
        }
        return phone == null || phone.isEmpty() ? null : byLogin.get(phone);
    }

    /** The account id when the login name and password match one, else null. */
    String checkPassword(String email, String phone, String password) {
        String accountId = find(email, phone);
        if (accountId == null || !passwords.get(accountId).equals(password)) {
            return null;
        }
        return accountId;
    }

    boolean hasPassword(String accountId, String password) {
        return accountId != null && password != null && password.equals(passwords.get(accountId));
    }

    void setPassword(String accountId, String password) {
        passwords.put(accountId, password);
        store.update(userId(accountId), "", java.util.Collections.singletonMap("has_password", true));
    }

    /** A new access token for the account, good for LOGIN of type "token" until it signs out. */
    String issueToken(String accountId) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, accountId);
        return token;
    }

    String byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** Marks the account signed in and lists it; returns a new access token. */
    String signIn(String accountId) {
        String token = issueToken(accountId);
        store.update(accountId, "", java.util.Collections.singletonMap("status", "LOGGED_IN"));
        if (!listed.contains(accountId)) {
            listed.add(accountId);
        }
        return token;
    }

    void signOut(String accountId) {
        byToken.values().removeAll(java.util.Collections.singleton(accountId));
        store.update(accountId, "", java.util.Collections.singletonMap("status", "LOGGED_OUT"));
    }

    void unlist(String accountId) {
        signOut(accountId);
        listed.remove(accountId);
    }

    List<String> listed() {
        return new ArrayList<>(listed);
    }

    String userId(String accountId) {
        Object id = store.prop(accountId, "", "user_id");
        return id == null ? null : id.toString();
    }

    /** The id of the org with this domain, or null. */
    String orgByDomain(String domain) {
        for (String orgId : orgsByName.values()) {
            if (domain.equalsIgnoreCase(String.valueOf(store.prop(orgId, "", "domain")))) {
                return orgId;
            }
        }
        return null;
    }

    /** The user id of the account with this email, or null. */
    String userByEmail(String email) {
        String accountId = email == null ? null : byLogin.get(email.toLowerCase());
        return accountId == null ? null : userId(accountId);
    }

    /** The account listed on this device that is signed in at the address (its domain), or null. */
    String signedInAt(String domain) {
        for (String accountId : listed) {
            if (domain.equalsIgnoreCase(String.valueOf(store.prop(accountId, "", "domain")))
                    && "LOGGED_IN".equals(store.prop(accountId, "", "status"))) {
                return accountId;
            }
        }
        return null;
    }

    /**
     * Creates an org's flow template: a binder of board_type 200 (name, org_id) whose workflow (an
     * item in its "workflows", named by its "workflow") holds the roles (a JSON text of name and
     * label, as the workflow reads them) and, in "steps", one item per step (name, type,
     * order_number, base_object: the to-do or transaction of the template binder it stands for),
     * named in the org's "template_boards"; each member of the org has an item naming it in
     * "org_workflow_templates".
     */
    private void createWorkflowTemplate(JSONObject t) throws JSONException {
        String orgId = orgsByName.get(t.optString("org_name", ""));
        if (orgId == null) {
            return;
        }
        String boardId = store.newId("B");
        String workflowId = store.newId("W");
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("name", t.optString("name", ""));
        board.put("board_type", 200);
        board.put("org_id", orgId);
        board.put("workflow", workflowId);
        store.create(boardId, "", board);
        Map<String, Object> workflow = new LinkedHashMap<>();
        workflow.put("name", t.optString("name", ""));
        workflow.put("is_template", true);
        workflow.put("roles", t.optJSONArray("roles") == null ? "[]" : t.getJSONArray("roles").toString());
        JSONArray steps = t.optJSONArray("steps");
        workflow.put("total_steps_all", steps == null ? 0 : steps.length());
        store.create(boardId, workflowId, workflow);
        store.addToList(boardId, "", "workflows", workflowId);
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            String stepId = store.newId("S");
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("name", s.optString("name", ""));
            step.put("type", s.optInt("type", 0));
            step.put("order_number", i + 1);
            step.put("workflow", workflowId);
            step.put("base_object", baseObject(boardId, s.optInt("type", 0), s.optString("name", "")));
            store.create(boardId, stepId, step);
            store.addToList(boardId, workflowId, "steps", stepId);
        }
        store.addToList(orgId, "", "template_boards", boardId);
        for (String userId : store.list(orgId, "", "group_users")) {
            String userBoardId = store.newId("UB");
            store.create(userId, userBoardId, java.util.Collections.<String, Object>singletonMap("board_id", boardId));
            store.addToList(userId, "", "org_workflow_templates", userBoardId);
        }
    }

    /**
     * The object of the binder that a step of the type stands for, named as the step: a to-do
     * (type 60, its "name") or a transaction (its "title"; a file request's type 30 is its own);
     * its id.
     */
    private String baseObject(String boardId, int stepType, String name) {
        String itemId = store.newId(stepType == 60 ? "T" : "X");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(stepType == 60 ? "name" : "title", name);
        if (stepType != 60) {
            item.put("type", stepType);
        }
        store.create(boardId, itemId, item);
        store.addToList(boardId, "", stepType == 60 ? "todos" : "transactions", itemId);
        return itemId;
    }

    /**
     * Creates a content library binder of an org (name, org_id, is_content_library) with the
     * org's members as its members and one file (with one page) per name in "files"; the org
     * names it by an item (its "inner_board_id") in "content_library_boards".
     */
    private void createContentLibrary(String orgId, JSONObject l) throws JSONException {
        if (orgId == null) {
            return;
        }
        String boardId = store.newId("B");
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("name", l.optString("name", ""));
        board.put("org_id", orgId);
        board.put("is_content_library", true);
        store.create(boardId, "", board);
        for (String userId : store.list(orgId, "", "group_users")) {
            store.create(boardId, userId, java.util.Collections.<String, Object>singletonMap("user_id", userId));
            store.addToList(boardId, "", "users", userId);
        }
        JSONArray files = l.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            String fileId = store.newId("F");
            String pageId = store.newId("P");
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", files.getString(i));
            file.put("first_page", pageId);
            store.create(boardId, fileId, file);
            store.addToList(boardId, "", "files", fileId);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("name", files.getString(i));
            page.put("page_type", 10);
            page.put("file", fileId);
            store.create(boardId, pageId, page);
            store.addToList(boardId, fileId, "pages", pageId);
            store.addToList(boardId, "", "pages", pageId);
        }
        String itemId = store.newId("CL");
        store.create(orgId, itemId, java.util.Collections.<String, Object>singletonMap("inner_board_id", boardId));
        store.addToList(orgId, "", "content_library_boards", itemId);
        if (l.has("templates")) {
            libraryTemplates.put(boardId, l.getJSONArray("templates"));
        }
    }

    /** An action template of the library binder: a transaction of the title and type given, with no steps (a new action from it takes its own). */
    private void createTemplate(String boardId, JSONObject t) {
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("title", t.optString("title", ""));
        template.put("type", t.optInt("type"));
        String transactionId = store.newId("X");
        store.create(boardId, transactionId, template);
        store.addToList(boardId, "", "transactions", transactionId);
    }
}
