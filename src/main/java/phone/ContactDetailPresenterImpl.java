/*
 * Chooses which call-in location and number to show and builds the string to dial. initialize
 * stores a preselected pair. attachView stores the view and at once pushes the chosen pair,
 * session key, participant number and note into it. detachView clears the view, after which
 * callWithLocation dials nothing. All data is read from the LiveMeetManager singleton at call
 * time.
 */
package phone;

import android.net.Uri;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;
import java.util.Objects;

import app.model2.ElementRef;

public class ContactDetailPresenterImpl implements ContactDetailPresenter {

    private ContactDetailView view;
    /**
     * Preselection from initialize: index 0 is compared with element ids and index 1 with page
     * ids. It may be null.
     */
    private String []selection;

    @Override
    public void initialize(String[] selection) {
        this.selection = selection;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(ContactDetailView view) {
        this.view = view;
        List<ElementRef> locationAndNumber = LiveMeetManager.getInstance().getTelephoneNumbers();

        // An empty list skips the choice, leaving the view's location and number as they were.
        if(!locationAndNumber.isEmpty()) {
            int idx = -1;
            // Picks an index in up to three passes. It looks for the page id equal to
            // selection[1], then the element id equal to selection[0], then the first flagged
            // entry, else index 0. Example: with entries (A,111),(B,222) and selection
            // {"B","999"}, no page id matches, the element-id pass stops at B, and idx is 1.
            if (selection != null && selection.length > 0) {
                boolean matched = false;
                for (ElementRef item : locationAndNumber) {
                    idx++;
                    if(Objects.equals(item.getPageId(), selection[1])) {
                        matched = true;
                        break;
                    }
                }
                if(!matched) {
                    // Reset before each pass because idx counts up from -1 inside the loop and
                    // ends at the last index when nothing matches.
                    idx = -1;
                    for (ElementRef item : locationAndNumber) {
                        idx++;
                        if(Objects.equals(item.getElementId(), selection[0])) {
                            matched = true;
                            break;
                        }
                    }
                    if(!matched) {
                        idx = -1;
                    }
                }

            }
            // Reached with idx still -1 when there is no selection or no match, so counting
            // restarts at index 0.
            if(idx == -1  ) {
                boolean flagged = false;
                for (ElementRef item : locationAndNumber) {
                    idx++;
                    if(item.isFlag()) {
                        flagged = true;
                        break;
                    }
                }
                // Without a flagged entry idx would sit at the last index, so it falls back to the
                // first.
                if( !flagged ) {
                    idx = 0;
                }
            }
            // The element id is shown as the location and the page id as the number.
            this.view.setLocationAndNumber(locationAndNumber.get(idx).getElementId(), locationAndNumber.get(idx).getPageId());

        }
        // Session key, name and note are pushed even when the number list is empty.
        this.view.setFormattedNumber(LiveMeetManager.getInstance().getSessionKey());
        if(LiveMeetManager.getInstance().getMyRoster() != null) {
            this.view.setName(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantNumber()));
        }

        if(LiveMeetManager.getInstance().getBinderObject() != null) {
            this.view.setNote(LiveMeetManager.getInstance().getBinderObject().getNote());
        }

    }

    @Override
    public void callWithLocation(String number) {
        // Example: number 5551234, session key 987654 and participant 42 give
        // 5551234,,,987654%23,,42%23. The # is encoded as %23 because the string becomes a tel:
        // URI.
        String sharp = Uri.encode("#");
        // number, pauses, session key + '#', then, once the roster is known, pauses, participant
        // number + '#'
        String result = number + ",,," + LiveMeetManager.getInstance().getSessionKey() + sharp;
        if(LiveMeetManager.getInstance().getMyRoster() != null) {
            result += ",," + LiveMeetManager.getInstance().getMyRoster().getParticipantNumber() + sharp;
        }
        // After detachView the built string is dropped and nothing is dialed.
        if(this.view != null) {
            this.view.dialNumber(result);
        }

    }
}
