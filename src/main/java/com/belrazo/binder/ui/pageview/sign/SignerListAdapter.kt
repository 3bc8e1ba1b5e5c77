/*
 * Lists the signers of an e-sign action, one row per Submission, with a color swatch, a name, an
 * assignment subtitle, an order number and an enable switch. A signer counts as enabled when it is
 * not isAnonymousLocal. Turning the switch off marks the signer anonymous and drops its owner.
 * Tapping the subtitle of an enabled signer hands it to ActionListener.onSignerSelected, and the
 * chosen member comes back through assignMember. Any change to the list or to a signer's state
 * triggers a full rebind, because the order numbers of later rows depend on earlier ones.
 * mActionListener must be set before the user can toggle or tap a row.
 */
package com.belrazo.binder.ui.pageview.sign

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import app.interactor.AppContext
import app.media2.DisplayNames
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Submission
import app.model2.User
import app.res.R
import app.util.AppLifecycle

class SignerListAdapter : RecyclerView.Adapter<SignerListAdapter.SignerViewHolder>() {
    /**
     * When false, the order-number views are hidden but still filled in.
     */
    var ordered: Boolean = true
    lateinit var signerSource: Board
    lateinit var mActionListener: ActionListener
    /**
     * Colors are stored as strings that Color.parseColor reads. Rows take them in turn by
     * position, so with 5 colors the row at position 7 gets index 7 % 5 = 2.
     */
    private val signerColors = AppContext.getAppContext().resources
        .getStringArray(R.array.signer_color)

    // Running order number of enabled signers, restarted before every full rebind
    private var signerNumber = 0
    /**
     * Signees are appended by addSignees and never removed here, so adding the same list twice
     * shows each signer twice.
     */
    val signees: MutableList<Submission> by lazy { ArrayList() }

    /**
     * The team overlay appears only for a BoardCollaborator that is an owner. A null actor always
     * hides it. Alpha 26 of 255 tints the highlight color to about 10% opacity. A tap opens the
     * team member list with that collaborator's permissions.
     */
    private fun bindTempActorOverlay(tempActor: User?, viewHolder: SignerViewHolder) {
        if (tempActor is BoardCollaborator && tempActor.isOwner) {
            viewHolder.teamIndicator.visibility = View.VISIBLE
            val background = viewHolder.teamIndicator.background as GradientDrawable
            background.alpha = 26
            background.setColor(
                MaterialColors.getColor(
                    viewHolder.subtitleText,
                    R.attr.highlight_color
                )
            )
            viewHolder.teamIndicator.background = background
            viewHolder.teamIndicator.setOnClickListener {
                viewHolder.teamIndicator.context.startActivity(
                    TeamMemberListActivity.createIntent(
                        viewHolder.teamIndicator.context, tempActor.permissions
                    )
                )

            }
        } else {
            viewHolder.teamIndicator.visibility = View.GONE
        }
    }

    private fun bindSigneeName(
        viewHolder: SignerViewHolder,
        signee: Submission
    ) {
        // A signee without an actor shows an empty title, and the previous row's name does not
        // stay visible.
        viewHolder.titleText.text = if (signee.actor != null) signee.actor.firstName else ""
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    /**
     * Each part of the row is set on every bind, because holders are recycled and would otherwise
     * keep the previous signee's state.
     */
    override fun onBindViewHolder(
        viewHolder: SignerViewHolder,
        position: Int
    ) {
        val signee = signees[position]
        val drawable = viewHolder.colorView.background as GradientDrawable
        val color = signerColors[position % signerColors.size]
        drawable.setColor(Color.parseColor(color))
        viewHolder.colorView.background = drawable
        bindSigneeName(viewHolder, signee)
        bindSignee(signee, viewHolder)
        bindOrderNumber(viewHolder, signee)
        bindSwitch(viewHolder, signee)
        updateDividerVisibility(position, viewHolder)
    }

    private fun showDetailsDialog(view: View) {
        // The negative button has no listener, so it only closes the dialog.
        val builder = view.context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(AppContext.getResourceString(R.string.disabled_signer_title))
            .setMessage(R.string.disabled_signer_message)
            .setNegativeButton(R.string.dismiss, null)
        builder.show()
    }

    /**
     * Disabling a signer clears its owner, so a signer turned back on starts in the unassigned
     * state and shows the select hint.
     */
    private fun setSignerEnabled(signer: Submission, isChecked: Boolean) {
        signer.setAnonymous(!isChecked)
        if (!isChecked) {
            signer.setOwner(null)
        }
        signerNumber = 0
        // A full rebind is needed because enabling or disabling one signer shifts the order
        // numbers of every enabled row after it.
        notifyDataSetChanged()
    }

    private fun updateDividerVisibility(
        position: Int,
        viewHolder: SignerViewHolder
    ) {
        // Only the last row hides its divider.
        if (position == itemCount - 1) {
            viewHolder.dividerView.visibility = View.GONE
        } else {
            viewHolder.dividerView.visibility = View.VISIBLE
        }
    }

    /**
     * The subtitle has three states. A disabled signer gets grey text, the clickable subtitle
     * opens an explanation dialog, and the team overlay is hidden. An assigned signer shows the
     * owner's fallback name and, where it applies, a team icon. An unassigned signer shows the
     * selection hint. Both enabled states use the highlight color, and their tap opens signer
     * selection.
     */
    private fun bindSignee(
        signee: Submission,
        viewHolder: SignerViewHolder
    ) {
        val background = viewHolder.subtitleLayout.background as GradientDrawable
        // The subtitle background is shown at alpha 26 of 255, about 10%, of whichever color is
        // set below.
        background.alpha = 26
        if (signee.isAnonymousLocal) {
            viewHolder.subtitleText.text = AppContext.getResourceString(R.string.signer_disabled)
            viewHolder.subtitleText.setTextAppearance(
                viewHolder.subtitleText.context, R.style.disabled_subtitle
            )
            viewHolder.indicatorImage.visibility = View.GONE
            viewHolder.subtitleText.setTextColor(
                MaterialColors.getColor(
                    viewHolder.subtitleText,
                    R.attr.disabled_text_color
                )
            )
            background.setColor(
                MaterialColors.getColor(
                    viewHolder.subtitleText,
                    R.attr.disabled_text_color
                )
            )
            viewHolder.subtitleLayout.setOnClickListener {
                showDetailsDialog(
                    viewHolder.subtitleText
                )
            }
            bindTempActorOverlay(null, viewHolder)
        } else {
            val owner = signee.getOwner()
            if (owner != null) {
                viewHolder.subtitleText.setTextAppearance(
                    viewHolder.subtitleText.context, R.style.assigned_subtitle
                )
                viewHolder.subtitleText.text = DisplayNames.fallbackName(owner)
                val indicatorDrawable = getTeamIndicatorDrawable(owner, viewHolder)
                if (indicatorDrawable != null) {
                    viewHolder.indicatorImage.visibility = View.VISIBLE
                    viewHolder.indicatorImage.setImageDrawable(indicatorDrawable)
                } else {
                    viewHolder.indicatorImage.visibility = View.GONE
                }
            } else {
                viewHolder.subtitleText.setTextAppearance(
                    viewHolder.subtitleText.context, R.style.unassigned_subtitle
                )
                viewHolder.subtitleText.text = AppContext.getResourceString(R.string.select_signer_hint)
                viewHolder.indicatorImage.visibility = View.GONE
            }
            viewHolder.subtitleText.setTextColor(
                MaterialColors.getColor(
                    viewHolder.subtitleText,
                    R.attr.highlight_color
                )
            )
            background.setColor(
                MaterialColors.getColor(
                    viewHolder.subtitleText,
                    R.attr.highlight_color
                )
            )
            viewHolder.subtitleLayout.setOnClickListener {
                mActionListener.onSignerSelected(
                    signee
                )
            }
            bindTempActorOverlay(owner, viewHolder)
        }
        viewHolder.subtitleLayout.background = background
    }

    /**
     * An icon is returned when the user is a team, or when it is an owner collaborator whose
     * permissions include team permission. In all other cases null is returned and the caller
     * hides the image.
     */
    private fun getTeamIndicatorDrawable(
        tempActor: User?,
        viewHolder: SignerViewHolder
    ): Drawable? {
        return when {
            AppLifecycle.isTeam(tempActor) -> ContextCompat.getDrawable(
                viewHolder.subtitleText.context,
                R.drawable.team_indicator_icon
            )

            tempActor is BoardCollaborator && tempActor.isOwner &&
                    AppLifecycle.hasTeamPermission(tempActor.permissions) -> ContextCompat.getDrawable(
                viewHolder.subtitleText.context,
                R.drawable.team_indicator_icon
            )

            else -> null
        }
    }

    private fun bindOrderNumber(
        viewHolder: SignerViewHolder,
        signee: Submission
    ) {
        // A disabled signer shows a bullet instead of a number and is not counted in the numbers
        // of the other rows.
        if (signee.isAnonymousLocal) {
            viewHolder.orderNumberText.text = "•"
            viewHolder.orderNumberText.setTextColor(AppContext.getColor(R.color.bullet_color))
        } else {
            // The number counts enabled signees up to this one in the list. With three
            // signees where the second is disabled, the rows show 1, •, 2.
            viewHolder.orderNumberText.text =
                (signees.takeWhile { it !== signee }.count { !it.isAnonymousLocal } + 1).toString()
            viewHolder.orderNumberText.setTextColor(
                MaterialColors.getColor(
                    viewHolder.orderNumberText,
                    R.attr.order_number_color
                )
            )
        }
        // When not ordered, the number is only hidden; it has already been set above.
        if (ordered) {
            viewHolder.orderNumberText.visibility = View.VISIBLE
        } else {
            viewHolder.orderNumberText.visibility = View.GONE
        }
    }

    private fun bindSwitch(
        viewHolder: SignerViewHolder,
        signee: Submission
    ) {
        viewHolder.switchView.isChecked = !signee.isAnonymousLocal
        // A recycled holder still has the previous row's listener when isChecked is set above. The
        // isPressed check keeps that old listener from changing the previous signee.
        viewHolder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            // Only react to user toggles, not to the programmatic state set above
            if (buttonView.isPressed) {
                // The model is updated and the list rebound before the listener is told, so the
                // listener already sees the new state.
                setSignerEnabled(signee, isChecked)
                mActionListener.onSignerSwitchChanged(isChecked)
            }
        }
    }

    override fun onCreateViewHolder(
        p0: ViewGroup,
        p1: Int
    ): SignerViewHolder {
        // The item is inflated against the parent with attachToRoot false, so its layout params
        // come from the RecyclerView, which attaches the item itself.
        return SignerViewHolder(
            LayoutInflater.from(p0.context).inflate(R.layout.signer_list_item, p0, false)
        )
    }

    fun assignMember(id: String, member: User) {
        signerNumber = 0
        // Only the first signer with a matching id gets the member. If no id matches, nothing
        // changes, but the list is still rebound.
        for (signer in signees) {
            if (signer.id.equals(id)) {
                signer.setOwner(member)
                break
            }
        }
        notifyDataSetChanged()
    }

    fun addSignees(signees: List<Submission>) {
        this@SignerListAdapter.signees.addAll(signees)
        signerNumber = 0
        notifyDataSetChanged()
    }

    /**
     * onSignerSwitchChanged fires only for toggles made by the user, and onSignerSelected only
     * from taps on enabled signers.
     */
    interface ActionListener {
        fun onSignerSwitchChanged(enabled: Boolean)

        fun onSignerSelected(signer: Submission)
    }

    /**
     * All views are looked up once per holder. A missing id fails at creation through !! and not
     * later during binding.
     */
    class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderNumberText: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_order_number)!!
        val titleText: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_title)!!
        val subtitleLayout: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.subtitle_layout)!!
        val indicatorImage: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.iv_indicator)!!
        val subtitleText: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.select_signer_subtitle)!!
        val teamIndicator: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.team_indicator)!!
        val colorView: View = itemView.findViewById<View>(R.id.select_signer_color)!!
        val switchView: SwitchCompat = itemView.findViewById<SwitchCompat>(R.id.select_signer_switch)!!
        val dividerView: View = itemView.findViewById<View>(R.id.divider)!!

    }
}
