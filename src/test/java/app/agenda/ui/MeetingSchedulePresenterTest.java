/*
 * Checks scheduling a meeting end to end, after signing in as alice. Attaching a view to a
 * presenter initialised with a day one day ahead has the view shown a meet that starts on a
 * half-hour boundary and lasts one hour. Giving that meet a topic and passing it to showDetails
 * reports it scheduled and closes the screen. The new meet can then be fetched in a window around
 * its start.
 */
package app.agenda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.contact.ContactInfo;
import app.contact.MeetInfo;
import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.model2.UserBinder;

/** Scheduling a meeting: the screen gets the next half-hour slot, the meet is created and listed, and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class MeetingSchedulePresenterTest {

    /**
     * Collects each successful answer into the list and fails the test on any error. The test
     * reads the list right after each call, so it relies on the answer arriving before the call
     * returns.
     */
    private static <T> ResultCallback<T> into(final List<T> out) {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                out.add(result);
            }

            @Override
            public void onError2(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        };
    }

    @Test
    public void aScheduledMeetIsListedAndTheScreenCloses() {
        // The presenter and the interactors below act for a signed-in user; this list is never
        // read, so only an error matters here.
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false,
                null, null, into(new ArrayList<Void>()));
        // A one-element array, because the anonymous view below can only capture effectively final
        // locals.
        final MeetInfo[] shown = new MeetInfo[1];
        final List<String> events = new ArrayList<>();
        MeetingSchedulePresenter presenter = new MeetingSchedulePresenter();
        // 86,400,000 ms is 24 hours, so the day passed is tomorrow at this time of day.
        long day = System.currentTimeMillis() + 86_400_000L;
        presenter.initialize(day);
        // No other call comes between this and the reads below, so the presenter must show the
        // meet while the view is being attached.
        presenter.attachView(new MeetingScheduleView() {
            @Override
            public void onMeetScheduled() {
                events.add("scheduled");
            }

            @Override
            public void showMeetInfo(MeetInfo meet, String yourName) {
                shown[0] = meet;
            }

            @Override
            public void refreshContacts(List<ContactInfo> contactList) {
            }

            @Override
            public void updateContacts(List<ContactInfo> pendingContacts) {
            }

            @Override
            public void showError(int errorCode, String errorMsg) {
                events.add("error " + errorCode);
            }

            @Override
            public void close() {
                events.add("closed");
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        });
        MeetInfo info = shown[0];
        assertNotNull(info);
        long start = info.getStartTime().getTime();
        // The start must be a whole multiple of 1,800,000 ms (30 minutes) since the epoch: a start
        // at 10:30:00.000 passes, 10:31 does not.
        assertEquals(0, start % (30 * 60_000L));
        // The end lies exactly 3,600,000 ms (one hour) after the start.
        assertEquals(3_600_000L, info.getEndTime().getTime() - start);

        info.setTopic("Weekly review");
        presenter.showDetails(info, null, null, null);
        // Both entries, in this order and with no "error" entry, show the meet was created before
        // the screen closed.
        assertEquals("[scheduled, closed]", events.toString());

        List<Collection<UserBinder>> listed = new ArrayList<>();
        // The window runs from one minute before the start to two hours after it, so it holds the
        // new meet; get(0) is that single answer's binders.
        new UserMeetsInteractor().fetchBinders(start - 60_000L, start + 7_200_000L, false, into(listed));
        boolean found = false;
        for (UserBinder meet : listed.get(0)) {
            // |= keeps found true once any binder has the topic.
            found |= "Weekly review".equals(meet.getMeetTopic());
        }
        assertTrue(found);
        presenter.detachView();
        presenter.cleanup();
    }
}
