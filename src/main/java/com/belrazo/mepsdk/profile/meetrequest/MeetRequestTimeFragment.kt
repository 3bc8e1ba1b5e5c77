package com.belrazo.mepsdk.profile.meetrequest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import app.page.BaseFragment
import app.res.R

/**
 * A screen of MeetRequestAvailabilityActivity, which titles it: the time picker of a meet request. Stand-in: nothing in
 * the app opens it yet, so it holds no content of its own.
 */
class MeetRequestTimeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meet_request_page, container, false)
    }
}
