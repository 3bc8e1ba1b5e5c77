/*
 * Meet screen fragment. It closes its activity when there is no meet session; otherwise it creates
 * a LiveMeetPresenterImpl. Once the view exists, it adds or reuses the participant list and
 * attaches both it and the presenter to this fragment.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import app.media2.FragmentDialogs;
import app.meet.fragment.AbsMeetFragment;
import app.res.R;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;

public class MeetFragment extends AbsMeetFragment {
    private ParticipantListFragment participantFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // without a meet session there is nothing to show, so close the screen
        if (!AppContext.hasMeetSession() && !getActivity().isFinishing()) {
            getActivity().finish();
            return;
        }

        this.meetController = new LiveMeetPresenterImpl();
        meetController.onCreate(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = super.yi();

        // A restored participant list is reused rather than added again, and attachTo runs for
        // each new view either way.
        participantFragment = (ParticipantListFragment) FragmentDialogs.findFragment(fm, R.id.participant_container);
        if (participantFragment == null) {
            participantFragment = new ParticipantListFragment();
            FragmentDialogs.addFragment(fm, participantFragment, null, R.id.participant_container);
        }
        participantFragment.attachTo(this);

        if (meetController != null) {
            meetController.attachView(this);
        }
    }

    @Override
    protected void finishMeetActivity() {
        super.finishActivity();
    }

    @Override
    protected void endMeetSession() {
        super.endMeetSession();
    }
}
