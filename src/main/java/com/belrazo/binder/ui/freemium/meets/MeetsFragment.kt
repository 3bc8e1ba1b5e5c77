/*
 * onCreate unwraps the UserBinderVO argument into userBinder, and onViewCreated calls loadMeets.
 * loadMeets fetches the binders matching the session key through meetsInteractor and fills the
 * adapter built in onCreateView. onClick reads the clicked view's tag: an AccountEvent.EventTag
 * picks an action by its type, and a UserBinder is sent out as an ACTION_OPEN_BINDER broadcast.
 * Update and delete reload the list through reloadCallback; start and join open the live meet
 * screen through Navigator. onDestroy releases the interactor.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.AccountEvent
import app.core.BroadcastActions
import app.interactor.ResultCallback
import app.interactor.UserMeetsInteractor
import app.media2.BinderUtil
import app.meetsession.MeetSessionController
import app.model2.UserBinder
import broadcast.BroadcastSender
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import parcel.ParcelUtils

/**
 * The meets tab of a meet binder: the meets of its session (the series of a recurring meet), in
 * MeetsAdapter's order. A row's button starts, joins, rejoins, restarts, accepts or declines its
 * meet; a tap on the row opens the meet's binder.
 */
class MeetsFragment : Fragment(), View.OnClickListener {

    private var userBinder: UserBinder? = null
    private var adapter: MeetsAdapter? = null
    private val meetsInteractor = UserMeetsInteractor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the argument, vo and userBinder stay null, and loadMeets then returns at once.
        val vo = ParcelUtils.unwrap<UserBinderVO?>(arguments?.getParcelable<Parcelable>("UserBinderVO"))
        userBinder = vo?.toUserBinder()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        adapter = MeetsAdapter(inflater.context, this)
        list.adapter = adapter
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadMeets()
    }

    private fun loadMeets() {
        val binder = userBinder ?: return
        // The original session key is used unless it is null or empty; for example, an empty
        // originalSessionKey falls back to meetSessionKey.
        val sessionKey = binder.originalSessionKey?.takeIf { it.isNotEmpty() } ?: binder.meetSessionKey
        meetsInteractor.fetchBindersByKeyword(sessionKey, object : ResultCallback<Collection<UserBinder>> {
            override fun onSuccess(result: Collection<UserBinder>?) {
                // A null result is treated as no meets.
                val meets = result?.toList() ?: emptyList()
                // A result that arrives before onCreateView has built the adapter is dropped.
                val current = adapter ?: return
                // The restartable set holds the meets that BinderUtil.isMeetCanRestart accepts
                // against the whole result. The differ gets every meet, sorted by
                // MeetsAdapter.comparator. The set is refilled before the list is submitted.
                current.meets.clear()
                current.meets.addAll(meets.filter { BinderUtil.isMeetCanRestart(it, meets) })
                current.differ.submitList(meets.sortedWith(MeetsAdapter.comparator))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "loadMeets: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    override fun onClick(v: View) {
        val tag = v.tag
        if (tag is AccountEvent.EventTag) {
            val meet = tag.event ?: return
            // Types 0 and 4 both start the meet. Type 2 returns to the running meet and does not
            // use this meet. Any other type does nothing.
            when (tag.type) {
                0, 4 -> startMeet(meet)
                1 -> joinMeet(meet)
                2 -> MeetSessionController.getInstance().returnToMeet()
                // Type 3 updates the binder and type 5 deletes it; each reloads the list when it
                // succeeds.
                3 -> meetsInteractor.updateBinder(meet, reloadCallback())
                5 -> meetsInteractor.deleteBinder(meet, reloadCallback())
            }
        } else if (tag is UserBinder) {
            // The binder is copied into a UserBinderVO so it can be wrapped as a parcelable extra
            // of the broadcast.
            val vo = UserBinderVO()
            vo.copyFrom(tag)
            val intent = Intent(BroadcastActions.ACTION_OPEN_BINDER)
            intent.putExtra("UserBinderVO", ParcelUtils.wrap(vo))
            BroadcastSender.getInstance(requireContext()).sendBroadcast(intent)
        }
    }

    private fun startMeet(meet: UserBinder) {
        LiveMeetManager.getInstance().startScheduledMeetSimple(meet, null, object : LiveMeetManager.MeetStartListener {
            override fun onStarted(meetId: String?) {
                Navigator.navigateToLiveMeet(context, Bundle())
            }

            override fun onStartFailed(errorCode: Int, message: String?) {
                DialogUtils.showError(context, errorCode, message)
            }
        })
    }

    private fun joinMeet(meet: UserBinder) {
        LiveMeetManager.getInstance().joinMeet(meet.meetSessionKey, object : LiveMeetManager.MeetJoinListener {
            override fun onJoined(meetId: String?) {
                Navigator.navigateToLiveMeet(context, Bundle())
            }

            override fun onJoinFailed(errorCode: Int, message: String?) {
                DialogUtils.showError(context, errorCode, message)
            }

            // Personal room states are ignored here; only joined or failed affect this screen.
            override fun onStateChanged(state: LiveMeetManager.PersonalRoomState?) {
            }
        }, null)
    }

    /**
     * Each call builds a new callback. Success reruns loadMeets so the list shows the change, and
     * an error shows a dialog.
     */
    private fun reloadCallback() = object : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            loadMeets()
        }

        override fun onError2(errorCode: Int, message: String?) {
            DialogUtils.showError(context, errorCode, message)
        }
    }

    override fun onDestroy() {
        // The interactor is released before the fragment is torn down.
        meetsInteractor.release()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MeetsFragment"
    }
}
