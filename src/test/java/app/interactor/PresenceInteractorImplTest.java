package app.interactor;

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

    private static final class Result<T> implements ResultCallback<T> {
        T value;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onError2(int code, String message) {
        }
    }

    @Test
    public void statusReadsBackAndAnOutOfOfficePeriodOverridesIt() {
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false,
                null, null, new Result<Void>());
        SdkClient client = ServiceLocator.getSdkClient();
        PresenceInteractorImpl presence = new PresenceInteractorImpl(client);
        List<String> me = Collections.singletonList(client.getSessionId());

        presence.updateStatus(200, "In a meeting", null, null, new Result<Void>());
        Result<List<PresenceInteractor.PresenceData>> busy = new Result<>();
        presence.query2(me, busy);
        assertEquals(200, busy.value.get(0).status);

        long now = System.currentTimeMillis();
        presence.updateOoo(now - 60_000, now + 3_600_000, -1, "Back tomorrow", null, new Result<Void>());
        Result<List<PresenceInteractor.PresenceData>> away = new Result<>();
        presence.query2(me, away);
        assertEquals(400, away.value.get(0).status);
    }
}
