package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.page.BaseFragment
import app.res.R

/**
 * A screen of MeetRequestAvailabilityActivity for one calendar type, passed under
 * "calendar_type" ("calendar_type_google" or another type); the activity titles it by that type.
 * Stand-in: nothing in the app opens it yet, so it holds no content of its own.
 */
class CalendarTypeFragment : BaseFragment() {

    val calendarType: String?
        get() = arguments?.getString("calendar_type")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meet_request_page, container, false)
    }
}
