/*
 * Edits a timeline filter and hands it back to the hosting activity. onCreate reads
 * TimelineFilterData from the "filter_data" argument; onViewCreated binds six filter items to its
 * flags, and each item shares one listener that enables Apply and refreshes Clear all. Apply
 * writes the item states back and finishes the activity with RESULT_OK and the data in the
 * "filter_data" extra, while the toolbar home item finishes with RESULT_CANCELED.
 * onFilterCheckedChanged and isNothingChecked use clearAllButton and the items, which exist only
 * after onViewCreated and menu creation.
 */
package app.timeline

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.binder2.MepCoreManager
import app.res.R
import app.res.MEPClient
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.timeline.TimelineFilterItem

class TimelineFilterFragment : Fragment() {
    private lateinit var filterData : TimelineFilterData
    private lateinit var applyButton : Button
    private lateinit var clearAllButton : Button
    private lateinit var unreadItem : TimelineFilterItem
    private lateinit var clientItem : TimelineFilterItem
    private lateinit var internalItem : TimelineFilterItem
    private lateinit var directItem : TimelineFilterItem
    private lateinit var groupItem : TimelineFilterItem
    private lateinit var flowItem : TimelineFilterItem

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        getArguments()?.let {
            // On API 33 and later the typed lookup is used, on older versions an untyped lookup
            // with a safe cast; in both a missing or wrongly typed value falls back to default
            // data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                filterData = it.getParcelable("filter_data", TimelineFilterData::class.java) ?: TimelineFilterData()
            } else {
                filterData = it.getParcelable<Parcelable>("filter_data") as? TimelineFilterData ?: TimelineFilterData()
            }
        } ?: run {
            // Without any arguments the filter also starts from default data.
            filterData = TimelineFilterData()
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? { return inflater.inflate(R.layout.fragment_timeline_filter, container, false) }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.timeline_filter_toolbar))
        // One elevated surface colour is resolved once and shared by all three cards.
        val i = SurfaceColors.SURFACE_1.getColor(requireContext())
        view.findViewById<MaterialCardView>(R.id.timeline_filter_status_card)!!.setCardBackgroundColor(i)
        view.findViewById<MaterialCardView>(R.id.timeline_filter_member_card)!!.setCardBackgroundColor(i)
        view.findViewById<MaterialCardView>(R.id.timeline_filter_chat_card)!!.setCardBackgroundColor(i)
        // The member and chat sections are hidden as a whole when the filter data says their
        // choices do not apply.
        view.findViewById<View>(R.id.timeline_filter_member_section)!!.setVisibility(if (filterData.isClientInternalVisible()) View.VISIBLE else View.GONE)
        view.findViewById<View>(R.id.timeline_filter_chat_section)!!.setVisibility(if (filterData.isDirectGroupVisible()) View.VISIBLE else View.GONE)
        // The same listener serves all six items, so any change enables Apply and re-evaluates
        // Clear all.
        val listener = CompoundButton.OnCheckedChangeListener { _, _ -> onFilterCheckedChanged() }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_unread)!!.apply {
            // The stored state is set before the listener is attached, so restoring it does not
            // enable Apply.
            setChecked(filterData.isUnreadChecked())
            unreadItem = this
        } as? TimelineFilterItem)?.let {
            // A click anywhere on the item toggles it, which then fires the checked-change
            // listener.
            it.setOnClickListener { _ -> unreadItem.setChecked(!unreadItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_client)!!.apply {
            setChecked(filterData.isClientChecked())
            clientItem = this
        } as? TimelineFilterItem)?.let {
            it.setOnClickListener { _ -> clientItem.setChecked(!clientItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_internal)!!.apply {
            setChecked(filterData.isInternalChecked())
            internalItem = this
        } as? TimelineFilterItem)?.let {
            it.setOnClickListener { _ -> internalItem.setChecked(!internalItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_direct)!!.apply {
            setChecked(filterData.isDirectChecked())
            directItem = this
            // Direct and group items appear only when live sessions are enabled; a hidden item
            // keeps its checked state and is still copied on Apply.
            if (MEPClient.isLiveSessionEnabled()) setVisibility(View.VISIBLE) else setVisibility(View.GONE)
        } as? TimelineFilterItem)?.let {
            it.setOnClickListener { _ -> directItem.setChecked(!directItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_group)!!.apply {
            setChecked(filterData.isGroupChecked())
            groupItem = this
            if (MEPClient.isLiveSessionEnabled()) setVisibility(View.VISIBLE) else setVisibility(View.GONE)
        } as? TimelineFilterItem)?.let {
            it.setOnClickListener { _ -> groupItem.setChecked(!groupItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        (view.findViewById<TimelineFilterItem>(R.id.timeline_filter_flow)!!.apply {
            setChecked(filterData.isFlowChecked())
            flowItem = this
            // The flow item is shown only when the current group has the flow template library
            // enabled.
            if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isFlowTemplateLibraryEnabled()) setVisibility(View.VISIBLE) else setVisibility(View.GONE)
        } as? TimelineFilterItem)?.let {
            it.setOnClickListener { _ -> flowItem.setChecked(!flowItem.isChecked())  }
            it.setOnCheckedChangeListener(listener)
        }
        applyButton = view.findViewById<Button>(R.id.timeline_filter_apply_button)!!.apply {
            // Apply stays disabled until some item changes or Clear all is pressed.
            setEnabled(false)
            setOnClickListener { _:View? ->
                filterData.setUnreadChecked(unreadItem.isChecked())
                filterData.setClientChecked(clientItem.isChecked())
                filterData.setInternalChecked(internalItem.isChecked())
                filterData.setDirectChecked(directItem.isChecked())
                filterData.setGroupChecked(groupItem.isChecked())
                filterData.setFlowChecked(flowItem.isChecked())
                with(requireActivity()) {
                    setResult(Activity.RESULT_OK, Intent().putExtra("filter_data", filterData))
                    finish()
                }
            }
        }
        setupMenu()
    }

    private fun setupMenu() {
        // With the view lifecycle owner and RESUMED, the provider is active only while the view is
        // resumed, and removed after.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu : Menu, menuInflater : MenuInflater) {
                // Earlier menu items are cleared so only this fragment's menu shows.
                menu.clear()
                menuInflater.inflate(R.menu.menu_timeline_filter, menu)
                // The Clear all button lives in the action view of the menu_clear_all item, and
                // each lookup here uses !!, so that layout must contain it.
                menu.findItem(R.id.menu_clear_all)!!.actionView!!.findViewById<Button>(R.id.clear_all_button)!!.let {
                    it.setText(getString(R.string.clear_all))
                    it.setOnClickListener {
                        // Each uncheck that changes state also fires the shared listener; the
                        // explicit lines after it fix the final state, Apply on and Clear all off,
                        // whatever those calls did.
                        unreadItem.setChecked(false)
                        clientItem.setChecked(false)
                        internalItem.setChecked(false)
                        directItem.setChecked(false)
                        groupItem.setChecked(false)
                        flowItem.setChecked(false)
                        applyButton.setEnabled(true)
                        clearAllButton.setEnabled(false)
                    }
                    // On creation Clear all is enabled only if some counted filter is already
                    // checked.
                    it.setEnabled(!isNothingChecked())
                    // Stored so that onFilterCheckedChanged and the Clear all handler can toggle
                    // it later.
                    clearAllButton = it
                }
            }

            override fun onMenuItemSelected(menuItem : MenuItem) : Boolean {
                // Home cancels without applying; every selection returns true, so each menu item
                // counts as handled here.
                if (menuItem.getItemId() == android.R.id.home) {
                    with(requireActivity()) {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
                return true
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED)
    }

    private fun onFilterCheckedChanged() {
        // Any change, even one that restores the starting state, enables Apply.
        applyButton.setEnabled(true)
        clearAllButton.setEnabled(!isNothingChecked())
    }

    // True when no visible filter is selected.
    private fun isNothingChecked() : Boolean {
        // Unread counts whatever the sections show.
        if (unreadItem.isChecked()) return false
        // Client and internal count only when the member section is visible.
        if (filterData.isClientInternalVisible() && (clientItem.isChecked() || internalItem.isChecked())) return false
        // Flow is counted only inside this branch, so when direct and group are hidden a checked
        // flow item alone still gives true; for example, visible direct/group with only flow
        // checked gives false, hidden direct/group gives true.
        if (filterData.isDirectGroupVisible()) return !directItem.isChecked() && !groupItem.isChecked() && !flowItem.isChecked()
        return true
    }

    companion object {
    }
}
