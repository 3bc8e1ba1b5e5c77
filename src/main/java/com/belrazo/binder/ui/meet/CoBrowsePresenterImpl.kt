/*
 * Connects the co-browse provider to the fragment. It hands out the provider's content view,
 * forwards tool and controller changes to the attached view, and sends tool types and controller
 * choices back to the provider. Rosters are the manager's joined participants in a fixed order,
 * and the controller is found by matching the provider's controller id. initialize and cleanup
 * bracket the MeetEventBus registration; attachView and detachView bracket the provider callback
 * and the view reference, and forwards go through a nullable view.
 */
package com.belrazo.binder.ui.meet

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.view.View
import app.media2.DisplayNames
import app.model2.SessionParticipant as SessionRoster
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.meetsdk.CoBrowseProvider as MeetProvider

class CoBrowsePresenterImpl(private val provider: MeetProvider) : LiveMeetingView {

    private var view: LiveMeetingPresenter? = null
    /**
     * Read once at construction, so getRootView returns the same view for this presenter's
     * lifetime.
     */
    private val contentView: View = provider.contentView
    /**
     * Also read once; isWaitingRoomShown keeps returning this even if the manager's flag later
     * changes.
     */
    private val coBrowseEnabled: Boolean = LiveMeetManager.getInstance().isPresenter

    /**
     * Orders the local user first, then hosts, then presenters, then full names by case-sensitive
     * String compareTo. Example: a host named Bo sorts before a non-host named Al, since names are
     * reached only when all flags tie.
     */
    private val comparator = Comparator { r1: SessionRoster, r2 ->
        when {
            r1.isMyself2 && !r2.isMyself2 -> {
                -1
            }
            !r1.isMyself2 && r2.isMyself2 -> {
                +1
            }
            r1.isHost && !r2.isHost -> {
                -1
            }
            !r1.isHost && r2.isHost -> {
                +1
            }
            r1.isPresenter && !r2.isPresenter -> {
                -1
            }
            !r1.isPresenter && r2.isPresenter -> {
                +1
            }
            else -> {
                val name1 = DisplayNames.userFullName(r1)
                val name2 = DisplayNames.userFullName(r2)
                name1.compareTo(name2)
            }
        }
    }

    /**
     * The provider callback is set before the first showRosterController, so later controller
     * changes reach the view; false suppresses the tip snackbar.
     */
    override fun attachView(view: LiveMeetingPresenter) {
        this.view = view
        provider.setCallback(callback)

        this.view!!.showRosterController(getSelectedRoster(), false)

        // co-browse event
        provider.setMeetCallback(object : MeetCallback<Any?> {
            override fun onCompleted(data: Any?) {
                // Treats the data as a number holding the tool type and forwards it like
                // onTypeChanged.
                onToolChanged((data as Number).toInt())
            }

            override fun onFailed(error: MeetError) {
            }

            private fun onToolChanged(type: Int) {
                this@CoBrowsePresenterImpl.view?.onMeetingTypeChanged(type)
            }
        })
    }

    override fun setMeetingType(type: Int) {
        provider.setType(type, null)
    }

    /**
     * Returns the joined roster whose id equals the provider's controller id, falling back to the
     * manager's presenter when none matches.
     */
    override fun getSelectedRoster(): SessionRoster {
        val controller = provider.controller
        for (roster in getRosters()) {
            if (controller == roster.id) {
                return roster
            }
        }
        return LiveMeetManager.getInstance().presenter
    }

    /**
     * Builds a new sorted list on each call; participants with any other invite response are left
     * out.
     */
    override fun getRosters(): List<SessionRoster> {
        val sessionParticipants = LiveMeetManager.getInstance().participants
        val joined = sessionParticipants.filter {
            (it as SessionRoster).getInviteResponse() == SessionRoster.InviteResponse.JOINED
        }.map { it as SessionRoster }.toMutableList()
        joined.sortWith(comparator)
        return joined
    }

    override fun cleanup() {
        // The event bus registration made in initialize() is undone here.
        provider.setCallback(null)
        MeetEventBus.unregister(this)
    }

    /**
     * The MeetCallback set in attachView stays installed, but its forward does nothing once view
     * is null.
     */
    override fun detachView() {
        provider.setCallback(null)
        view = null
    }

    override fun getRootView(): View {
        return contentView
    }

    private val callback: MeetProvider.Callback = object : MeetProvider.Callback {
        override fun onTypeChanged(type: Int) {
            view?.onMeetingTypeChanged(type)
        }

        // The controller argument is unused; the roster is re-derived through getSelectedRoster,
        // so the fallback applies. The event with code 1 is posted before the view shows the
        // change with tips.
        override fun onRosterSelected(controller: String) {
            val roster = getSelectedRoster()

            EventBus.getDefault().post(MeetEvent(1, roster))

            view?.showRosterController(roster, true)
        }

        override fun onWaitingRoomEmpty() {
            view?.onWaitingRoomEmpty()
        }

        // Only posts an event with code 2; the view is not updated here.
        override fun onRosterListChanged() {
            EventBus.getDefault().post(MeetEvent(2, null))
        }
    }

    /**
     * Delivered only while registered, between initialize and cleanup; events with any other code
     * are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: MeetEventBus.UserEvent) {
        if (event.code == 1027) {
            val user = event.user
            // hand control back to the presenter when the event concerns the current controller
            if (user?.id == provider.controller) {
                showRosterDetail(LiveMeetManager.getInstance().presenter)
            }
        }
    }

    override fun isWaitingRoomShown(): Boolean {
        return coBrowseEnabled
    }

    override fun initialize(data: Void?) {
        MeetEventBus.register(this)
    }

    /**
     * Passes the roster's id to the provider as the new controller; no view update happens here.
     */
    override fun showRosterDetail(roster: SessionRoster) {
        provider.setController(roster.id, null)
    }
}
