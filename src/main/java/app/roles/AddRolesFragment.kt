/*
 * Lets the user edit a list of role names, shown as rows of text fields seeded from the shared
 * view model's roleNames, and then asks the view model to create a blank workspace. Each row's
 * view id doubles as the key under which syncRoles writes its trimmed name back to roleNames; that
 * sync runs before creation and again when the view is destroyed. The toolbar's Create button is
 * enabled only while at least one row holds non-blank text. createStatus switches the button
 * between its label and a progress spinner, and on completion opens the chat for the returned
 * binder and finishes the activity.
 */
package app.roles

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.content.DialogInterface
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.domain.OpenChat
import app.dialog.AlertDialogBuilder
import resource.Resource
import org.greenrobot.eventbus.EventBus as EventDispatcher
import app.model.Payload
import app.model2.UserBinder
import app.page.BaseFragment
import app.res.R
class AddRolesFragment : BaseFragment() {
    private lateinit var viewModel: WorkspaceViewModel
    private var saveMenuItem: MenuItem? = null

    /**
     * Label and spinner children of the toolbar's MenuButton, toggled by createStatus; they stay
     * null until onViewCreated builds that button.
     */
    private var contentView: View? = null
    private var progressView: View? = null

    private lateinit var roleContainer: LinearLayout

    companion object {
        private const val TAG = "fragment_add_roles"
        val fragmentTag: String
            get() = TAG

        fun newInstance(): Fragment {
            return AddRolesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated view is also stored in rootView before being returned.
        return inflater.inflate(R.layout.fragment_add_roles, container, false).also { rootView = it }
    }

    override fun onDestroyView() {
        // Runs before super so the rows can still be read, keeping the typed names in the
        // activity-scoped view model for when the view is rebuilt.
        syncRoles()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so roleNames and createStatus are shared with the activity's
        // other fragments and outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(WorkspaceViewModel::class.java)

        val status = viewModel.createStatus
        status.observe(viewLifecycleOwner) { resource: Resource<UserBinder> ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    run {
                        contentView?.visibility = View.GONE
                        progressView?.visibility = View.VISIBLE
                    }
                }
                Resource.ResourceStatus.COMPLETED -> {
                    // Posts a Payload carrying this fragment and a fixed code on the default
                    // EventBus, before opening the chat for the created binder and closing the
                    // host activity.
                    EventDispatcher.getDefault().post(
                        Payload(
                            this,
                            235
                        )
                    );
                    OpenChat(requireContext(), null).openChat(resource.data)
                    requireActivity().finish()
                }
                else -> {
                    run {
                        contentView?.visibility = View.VISIBLE
                        progressView?.visibility = View.GONE
                    }
                    DialogUtils.showErrorDialog(requireContext(), null)
                }
            }
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.title = getString(R.string.add_roles)
        toolbar.setNavigationOnClickListener { view1: View -> onBackClicked(view1) }
        toolbar.inflateMenu(R.menu.menu_add_roles)
        saveMenuItem = toolbar.menu.findItem(R.id.menu_create)
        // Asserts that menu_add_roles contains menu_create; inflation would fail here otherwise.
        val menuItem = saveMenuItem!!
        val themedContext = requireContext()
        val menuButton = MenuButton(themedContext)
        contentView = menuButton.findViewById<View>(R.id.menu_button_label)
        progressView = menuButton.findViewById<View>(R.id.menu_button_progress)
        progressView?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE

        menuButton.setText(getString(R.string.Create))
        menuButton.setOnClickListener { view1: View -> onCreateClicked(view1) }
        // The MenuButton becomes the item's action view, so updateSaveButton enables or disables
        // this button rather than the menu item itself.
        menuItem.actionView = menuButton

        roleContainer = view.findViewById<LinearLayout>(R.id.role_container)!!
        // Fires when rows are added or removed, which the text watchers don't report, so the
        // Create button is rechecked after a removal too.
        roleContainer.addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

        val addRoleButton = view.findViewById<Button>(R.id.btn_add_role)!!
        addRoleButton.setOnClickListener { view1: View -> onAddRoleClicked(view1) }

        val roleNames = viewModel.roleNames
        // An empty map gets one default role under key 0, so the screen never starts without a
        // row.
        if (roleNames.size() == 0) {
            roleNames.put(0, getString(R.string.default_role_name))
        }
        val size = roleNames.size()
        // Each stored key becomes its row's view id, so syncRoles later writes the name back under
        // that same key; initial rows don't take focus.
        for (i in 0 until size) {
            val roleId = roleNames.keyAt(i)
            addRoleRow(roleId, roleNames.valueAt(i), false)
        }
    }

    private fun addRoleRow(id: Int = -1, roleName: String = "", requestFocus: Boolean = false) {
        val inflater = LayoutInflater.from(requireContext())
        val roleView = inflater.inflate(R.layout.item_role, roleContainer, false)
        // A caller passing -1 gets a freshly generated view id; any other value is used unchanged
        // as the row's id.
        roleView.id = if (id === -1) View.generateViewId() else id

        val tf = roleView.findViewById<TextInputLayout>(R.id.role_name_layout)!!
        tf.isHintEnabled = false
        val removeButton = roleView.findViewById<Button>(R.id.btn_remove_role)!!
        removeButton.setOnClickListener { view1: View -> onRemoveRoleClicked(view1) }
        val roleEdit = roleView.findViewById<TextInputEditText>(R.id.et_role_name)!!
        // Every edit in any row rechecks whether Create can be enabled.
        roleEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        if (requestFocus) {
            roleEdit.requestFocus()
        }
        // The watcher is attached before the text is set, so seeding a row's name also refreshes
        // the Create button.
        if (!TextUtils.isEmpty(roleName)) {
            roleEdit.setText(roleName)
        }
        roleContainer.addView(roleView)
    }

    private fun onRemoveRoleClicked(view: View) {
        // The remove button's direct parent must be the row root, since that parent is what gets
        // removed from the container.
        if (roleContainer.childCount > 1) {
            val viewParent = view.parent
            val roleView = viewParent as ViewGroup
            roleContainer.removeView(roleView)
        } else {
            // Must keep at least one row
            showAtLeastOneAlert()
        }
    }

    /**
     * Enabled if any row has non-blank trimmed text: rows "  " and "Admin" enable it, while rows
     * that are all blank disable it.
     */
    private fun updateSaveButton() {
        var ok = false
        for (child in roleContainer.children) {
            val roleEdit = child.findViewById<TextInputEditText>(R.id.et_role_name)!!
            val name = roleEdit.text?.toString()?.trim()
            if (!TextUtils.isEmpty(name)) {
                ok = true
            }
        }
        saveMenuItem?.actionView?.isEnabled = ok
    }

    /**
     * Returns the first row, in container order, whose text is empty after trimming, or null when
     * every row has a name.
     */
    private fun findFirstEmptyRole(): EditText? {
        for (child in roleContainer.children) {
            val roleEdit = child.findViewById<TextInputEditText>(R.id.et_role_name)!!
            val name = roleEdit.text?.toString()?.trim()
            if (TextUtils.isEmpty(name)) {
                return roleEdit
            }
        }
        return null
    }

    /**
     * Requires the host activity to be an MXStackActivity; any other host throws
     * ClassCastException on the cast.
     */
    private fun onBackClicked(view: View) {
        (requireActivity() as MXStackActivity).navigateBack()
    }

    private fun onCreateClicked(view: View) {
        createWorkspace()
    }

    private fun onLayoutChanged(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        updateSaveButton()
    }

    private fun onAddRoleClicked(view: View) {
        // While any row is still blank, no row is added; the first blank one gets focus instead,
        // which keeps empty rows from piling up.
        if (findFirstEmptyRole() != null) {
            val firstEmpty = findFirstEmptyRole()
            firstEmpty?.requestFocus()
            return
        }
        addRoleRow(-1, "", true)
    }

    /**
     * Names are synced first so the view model sees the current rows; the outcome comes back
     * through the createStatus observer.
     */
    private fun createWorkspace() {
        Log.d("AddRolesFragment", "performNewWorkspace: ")
        syncRoles()
        viewModel.createBlankWorkspace()
    }

    private fun showAtLeastOneAlert() {
        Log.d("AddRolesFragment", "showAtLeastOneAlert: ")

        val builder = AlertDialogBuilder(requireContext())
        val message = getString(R.string.at_least_one_role)
        builder
            .setMessageText(message)
            .setPositiveButton(R.string.OK) { dialog, which ->
                onAlertDismissed(
                    dialog, which
                )
            }
        builder.showDialog()
    }

    private fun onAlertDismissed(dialog: DialogInterface, which: Int) {}

    /**
     * Clearing first drops the keys of removed rows; blank rows are skipped. Example: rows with id
     * 0 "Admin" and a generated id "  " leave just {0: "Admin"}.
     */
    private fun syncRoles() {
        Log.d("AddRolesFragment", "syncRoles: ")
        viewModel.roleNames.clear()
        for (child in roleContainer.children) {
            val roleEdit = child.findViewById<TextInputEditText>(R.id.et_role_name)!!
            val name = roleEdit.text?.toString()?.trim()
            if (!TextUtils.isEmpty(name)) {
                viewModel.roleNames.put(child.id, name)
            }
        }
    }
}
