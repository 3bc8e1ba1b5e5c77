package service;

import app.core.UserModel;
import app.model2.User;

/**
 * The peer of a call, as the call is started with it.
 */
public class PeerInfo {

    private final UserModel user;

    public PeerInfo(User peer) {
        this.user = peer != null ? new UserModel(peer) : null;
    }

    public UserModel getUser() {
        return user;
    }
}
