package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.interactor.MyProfileInteractorImpl
import app.meet.TimeSlotFetcher
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import java.util.Calendar

/**
 * The base screen of MeetRequestAvailabilityActivity: the signed-in user's availability for meet
 * requests, the free times that a meet request offers (MeetRequestViewModel.queryMeetRequestTimeSlots
 * asks the same of QUERY_USERS_AVAILABILITY): from two hours on, over a meet request's default window
 * (30 days) in slots of its default length (30 minutes), listed by day.
 */
class AvailabilityFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meet_request_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val summary = view.findViewById<TextView>(R.id.meet_request_page_text)!!
        val slots = view.findViewById<MrDatePickerView>(R.id.availability_slots)!!
        val userId = MyProfileInteractorImpl.getInstance().currentUser?.userId ?: return
        summary.text = getString(R.string.Checking_availability)
        slots.setSelectable(false)
        slots.setNoSlotsText(getString(R.string.No_available_time_slots))
        val start = System.currentTimeMillis() + 2 * 3600 * 1000
        val end = Calendar.getInstance().apply {
            timeInMillis = start + DEFAULT_WINDOW_DAYS * 24 * 3600 * 1000
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
        TimeSlotFetcher.queryTimeSlots(viewLifecycleOwner.lifecycleScope, listOf(userId), start, end, DEFAULT_DURATION_MINUTES * 60 * 1000,
            onSuccess = { days ->
                summary.text = getString(R.string.X_available_time_slots, days.sumOf { it.slots.size }.toString())
                slots.setAvailabilities(days)
            },
            onFailure = { _, _ ->
                summary.text = getString(R.string.No_available_time_slots)
                slots.setAvailabilities(null)
            })
    }

    companion object {
        /** A new meet request's schedule window and length (MeetRequestViewModel.initMeetRequestData). */
        private const val DEFAULT_WINDOW_DAYS = 30L
        private const val DEFAULT_DURATION_MINUTES = 30L

        @JvmStatic
        fun newInstance(): AvailabilityFragment = AvailabilityFragment()
    }
}
