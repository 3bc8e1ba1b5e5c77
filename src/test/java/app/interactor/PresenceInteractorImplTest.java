/*
 * Checks that a presence status set by the signed-in user reads back through a query of their own
 * session id. It then checks that setting an out-of-office period that contains the present moment
 * makes the same query answer 400 instead.
 */
package app.interactor;

import testing.Captured;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.network.SdkClient;
import app.workflow.ServiceLocator;

/** A user's presence: the status set, and out of office (400) inside the period set. */
@RunWith(RobolectricTestRunner.class)
public class PresenceInteractorImplTest {

    @Test
    public void statusReadsBackAndAnOutOfOfficePeriodOverridesIt() {
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false,
                null, null, new Captured<Void>());
        SdkClient client = ServiceLocator.getSdkClient();
        PresenceInteractorImpl presence = new PresenceInteractorImpl(client);
        // The query takes a list of ids; here it is the single id of this session.
        List<String> me = Collections.singletonList(client.getSessionId());

        presence.updateStatus(200, "In a meeting", null, null, new Captured<Void>());
        Captured<List<PresenceInteractor.PresenceData>> busy = new Captured<>();
        presence.query(me, busy);
        assertEquals(200, busy.value.get(0).status);

        long now = System.currentTimeMillis();
        // The period runs from one minute ago to one hour ahead, so now is inside it.
        presence.updateOoo(now - 60_000, now + 3_600_000, -1, "Back tomorrow", null, new Captured<Void>());
        Captured<List<PresenceInteractor.PresenceData>> away = new Captured<>();
        presence.query(me, away);
        // 400 replaces the 200 set earlier while the period is on.
        assertEquals(400, away.value.get(0).status);
    }
}
