/*
 * Signs in before each test, then takes one meet through its life on the app's LiveMeetManager
 * singleton: a start, a refused second start, an end by the host, a status lookup by key, and a
 * refused rejoin. Every listener writes into the shared two-slot array, with successes in slot 0
 * and error codes in slot 1. The asserts read the array straight after each call, so they rely on
 * the callbacks running before the call returns. The join is the exception: its answer waits on
 * the main looper.
 */
package meet.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.meet.MeetServiceOptions;

/** Meets started, ended and joined through the LiveMeetManager that the app creates at start. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetsTest {
    /**
     * Slot 0 holds the latest success value and slot 1 the latest error code; neither is cleared
     * between calls unless a step resets it.
     */
    private final Object[] last = new Object[2];
    private LiveMeetManager meets;

    @Before
    public void signIn() {
        ResultCallback<Void> done = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                last[0] = "signed in";
            }

            @Override
            public void onError2(int code, String message) {
                last[1] = code;
            }
        };
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, done);
        // Passes only if onSuccess ran before loginWithLocal2 returned.
        assertEquals("signed in", last[0]);
        meets = LiveMeetManager.getInstance();
        assertTrue(meets instanceof MeetManager);
    }

    private LiveMeetManager.MeetStartListener started() {
        return new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String meetId) {
                last[0] = meetId;
            }

            @Override
            public void onStartFailed(int errorCode, String message) {
                last[1] = errorCode;
            }
        };
    }

    @Test
    public void aStartedMeetRunsUntilItsHostEndsIt() {
        // Clears the sign-in's "signed in" value, so the non-null check below can only pass on a
        // key written by onStarted.
        last[0] = null;
        meets.startMeetFromAccount("Standup", null, false, started());
        String key = (String) last[0];
        assertNotNull(key);
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(key, meets.getSessionKey());

        // A second start while one is in progress goes to onStartFailed; slot 0 keeps the first
        // meet's key.
        meets.startMeetFromAccount("Another", null, false, started());
        assertEquals(MeetManager.ERROR_IN_SESSION, last[1]);

        meets.leaveMeetOrEnd(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                last[0] = "ended";
            }

            @Override
            public void onFailed(MeetError error) {
                last[1] = error.getCode();
            }
        });
        assertEquals("ended", last[0]);
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertNull(meets.getSessionKey());

        // The ended meet can still be looked up by its key, and its status comes back as 0.
        meets.getMeetInfo(key, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                last[0] = status;
            }

            @Override
            public void onError2(int code, String message) {
                last[1] = code;
            }
        });
        assertEquals(0, last[0]);

        // Slot 1 still holds the refused start's code, so it is cleared to make sure the 409 below
        // comes from the join.
        last[1] = null;
        meets.joinMeet(key, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                last[0] = meetId;
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                last[1] = errorCode;
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        }, (MeetServiceOptions.MeetOptions) null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the join's answer
        // Joining the ended meet by its key fails with code 409 and leaves no meet in progress.
        assertEquals(409, last[1]);
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
