/*
 * Shows one conversation member and lets the user resend their invitation, with a
 * MemberInviteModel as presenter. onCreate unwraps the user and member from the fragment
 * arguments, builds the presenter and initializes it with the user. onViewCreated then binds the
 * views, fills in the member and attaches itself, which starts the presenter's flow. A resend tap
 * disables the button until the presenter calls back. An error calls enableResend; a success shows
 * a snackbar and leaves the button disabled.
 */
package app.conversation

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

import app.interactor.AppContext
import app.media2.DisplayNames
import app.media2.SnackbarUtils
import app.model2.BoardCollaborator
import app.page.PresenterFragment
import app.res.R
import app.util.AppLifecycle
import parcel.ParcelUtils

class MemberInviteFragment : PresenterFragment<MemberInvitePresenter>(), ResendView {
    private val tag = "MEP"
    private lateinit var snackbarHolder: View
    private lateinit var toolbar: Toolbar
    private lateinit var coverView: MXCoverView
    private lateinit var badgeView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var resendButton: Button
    private lateinit var copyButton: Button
    /**
     * Set in onCreate from the "BinderMemberVO" argument; while it is null, updateMemberView
     * leaves the views untouched.
     */
    private var member: BoardCollaborator? = null

    /**
     * Must run after onViewCreated binds the views. The title is the "You" string for the
     * signed-in user and the member's subtitle for anyone else.
     */
    private fun updateMemberView() {
        member?.also {
            badgeView.visibility = if (AppLifecycle.hasBadge(it)) View.VISIBLE else View.GONE
            nameView.text = DisplayNames.preferredName(it)
            titleView.text = if (it.isMyself2) AppContext.getResourceString(R.string.You)
            else AppLifecycle.getSubtitle(it)
            CoverLoader.loadItemCover(coverView, it, false)
        }
    }

    /**
     * Disabling first stops repeated taps from sending duplicate requests; only the presenter's
     * enableResend turns the button back on.
     */
    private fun onResendClicked(view: View) {
        resendButton.isEnabled = false
        member?.also { presenter.resendInvitation(it) }
    }

    private fun onCopyClicked(view: View) {
        copyButton.isEnabled = false
    }

    /**
     * Called by the presenter when either resend path reports an error, so the user can retry.
     */
    override fun enableResend() {
        resendButton.isEnabled = true
    }

    /**
     * The long snackbar is anchored on the root layout found in onViewCreated.
     */
    override fun showResendSuccess() {
        SnackbarUtils.showSnackbar(snackbarHolder, AppContext.getResourceString(R.string.invitation_resent), Snackbar.LENGTH_LONG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed getParcelable overload exists only from API 33
        val userParcel: Parcelable? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("UserBinderVO")
            }
        }
        // The user is read the same way as the member below and is used only to initialize the
        // presenter.
        val user = ParcelUtils.unwrap<UserBinderVO>(userParcel)
        val memberParcel: Parcelable? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderMemberVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderMemberVO")
            }
        }
        val pMember = ParcelUtils.unwrap<BinderMemberVO>(memberParcel)
        member = pMember.toBinderMember()
        // The presenter is created and initialized here, before onViewCreated calls attachView,
        // because attachView dereferences the interactor and user that initialize sets.
        presenter = MemberInviteModel()
        presenter.initialize(user.toUserBinder())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_member_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and is treated as a back press.
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        snackbarHolder = view.findViewById<View>(R.id.root_layout)
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar becomes the action bar only when the host is an AppCompatActivity. The
        // options menu is enabled only if an action bar then exists, so otherwise the home item
        // never reaches onOptionsItemSelected.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).apply {
                setSupportActionBar(toolbar)
                supportActionBar?.also {
                    it.setDisplayHomeAsUpEnabled(true)
                    setHasOptionsMenu(true)
                }
            }
        }
        coverView = view.findViewById<MXCoverView>(R.id.conversation_member_avatar)
        badgeView = view.findViewById<ImageView>(R.id.conversation_member_badge)
        nameView = view.findViewById<TextView>(R.id.conversation_member_name)
        titleView = view.findViewById<TextView>(R.id.conversation_member_title)
        resendButton = view.findViewById<Button>(R.id.btn_resend_invitation).apply {
            setOnClickListener { onResendClicked(it) }
        }
        copyButton = view.findViewById<Button>(R.id.btn_copy_link).apply {
            setOnClickListener { onCopyClicked(it) }
        }

        // The member is drawn before attaching, since attachView immediately starts the
        // presenter's workflow.
        updateMemberView()
        presenter.attachView(this)
    }
}
