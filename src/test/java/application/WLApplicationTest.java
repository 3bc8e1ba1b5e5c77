/*
 * Checks that Robolectric runs the app under WLApplication and that, once it has started, both the
 * SDK client from the service locator and the core singleton report connected, with session,
 * connection and message managers already built.
 */
package application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.binder2.MepCoreManager;
import app.network.SdkClient;
import app.workflow.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class WLApplicationTest {
    @Test
    public void startCreatesTheCoreOnTheConnectedSdkClient() {
        // Robolectric creates the application and calls its onCreate before the test, so these
        // checks see the state its startup left.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WLApplication);
        SdkClient client = ServiceLocator.getSdkClient();
        assertTrue(client.isConnected());
        MepCoreManager core = MepCoreManager.getInstance();
        assertTrue(core.isConnected());
        // the managers the core builds once the client is connected
        assertNotNull(core.getSessionManager());
        assertNotNull(core.getConnectionManager());
        assertNotNull(core.getMessageManager());
    }
}
