/*
 * Fragment that only inflates its placeholder layout into rootView, without attaching it to
 * container; onViewCreated adds nothing beyond the base class.
 */
package com.belrazo.binder.ui.meet;

import app.page.BaseFragment;
import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MeetPlaceholderFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return rootView = inflater.inflate(R.layout.fragment_meet_placeholder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
}
