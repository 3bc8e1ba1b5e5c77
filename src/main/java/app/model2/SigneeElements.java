package app.model2;

import java.util.ArrayList;
import java.util.List;

/**
 * One signee in a batch update of a signature file: who it is (user or team, or the signee id of
 * an existing one), its place in the signing order and the ids of its elements.
 */
public class SigneeElements {
    private String signeeId;
    private String userId;
    private String teamId;
    private String orderNumber;
    private final List<String> elements = new ArrayList<>();

    public String getSigneeId() {
        return signeeId;
    }

    public void setSigneeId(String signeeId) {
        this.signeeId = signeeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public List<String> getElements() {
        return elements;
    }
}
