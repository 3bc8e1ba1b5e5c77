package client;

import app.workflow.ServiceLocator;

/**
 * Hands the device's push token to the client (SdkClient) while no user is signed in, so pushes
 * for the device reach it.
 */
public final class DeviceTokenRegistry {

    private DeviceTokenRegistry() {
    }

    /**
     * Registers the token with no account. The channel and action name where a push is shown and
     * the intent it comes in; the client keeps the token alone.
     */
    public static void registerAnonymous(String token, String channelId, String action) {
        ServiceLocator.getSdkClient().setDeviceToken(token);
    }
}
