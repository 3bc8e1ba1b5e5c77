package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.interactor.MyProfileInteractorImpl
import app.page.BaseFragment
import app.res.R

/**
 * The base screen of MeetRequestAvailabilityActivity: the signed-in user's meet availability as
 * the profile holds it (the user's "busy_time"). Stand-in: the availability editor is not written
 * yet, so the screen only shows the stored value.
 */
class AvailabilityFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meet_request_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val busyTime = MyProfileInteractorImpl.getInstance().currentUser?.busyTime
        view.findViewById<TextView>(R.id.meet_request_page_text)!!.text = busyTime ?: ""
    }

    companion object {
        @JvmStatic
        fun newInstance(): AvailabilityFragment = AvailabilityFragment()
    }
}
