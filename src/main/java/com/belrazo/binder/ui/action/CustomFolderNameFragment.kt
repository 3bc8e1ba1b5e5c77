package com.belrazo.binder.ui.action

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.widget.MenuButton

/**
 * It represents a fragment to show folder name input text box
 *
 *
 * It notifies the following commands
 * <ul>
 *  <li>"set_custom_folder_name" to notify the new folder name if any. Otherwise it will be
 * empty.</li>
</ul> *
 */
class CustomFolderNameFragment : BaseFragment() {
    private lateinit var initialName: String
    private lateinit var nameView: EditText
    private var saveMenuItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already in the menu so that Save is the only action shown.
        menu.clear()
        val titleId = R.string.Save
        val item = menu.add(2024, 618, 0, titleId)
        // MenuItem content descriptions exist only from API 26, so older devices get just the
        // button text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            item.contentDescription = getString(titleId)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val menuButton = MenuButton(requireContext())
        menuButton.setText(getString(titleId))
        menuButton.setOnClickListener { view -> onSaveClicked(view) }
        // Reads nameView, so this must run after onViewCreated has assigned it. This first state
        // checks only for non-empty raw text. The watcher below applies the trimmed, changed-name
        // rule on each edit.
        menuButton.setEnabled(nameView.text.length > 0)
        item.actionView = menuButton
        saveMenuItem = item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_folder_name, container, false)
    }

    /**
     * Called immediately after [.onCreateView] has returned, but before any saved
     * state has been restored in to the view.  **This gives subclasses a chance to
     * initialize themselves once they know their view hierarchy has been completely created.** The
     * fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a
     * previous saved state as given here.
     */
override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // With no argument the initial name is empty, so any non-blank input enables Save.
        initialName = arguments?.getString(CustomFolderNameFragment.Companion.KEY_NAME) ?: ""
        nameView = view.findViewById<EditText>(R.id.et_folder_name)!!
        nameView.setText(initialName)
        nameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString().trim()
                val view: View? = saveMenuItem?.actionView
                // Save is enabled only when the trimmed text is non-empty and differs from the
                // initial name. For example, initial "Docs" and input "Docs " trims to "Docs", so
                // Save stays disabled. Before the menu exists, actionView is null and nothing
                // changes.
                view?.isEnabled = value.isNotEmpty() && value != initialName
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun onSaveClicked(view: View) {
        // on "Save" action clicked, notify folder name
        var name: String = nameView.text.toString().trim()
        // no slash or backslash is allowed in the folder name
        name = name.replace("[/\\\\]".toRegex(), "")
        // Listeners must register for request key "set_custom_folder_name" and read the value
        // under "name".
        setFragmentResult("set_custom_folder_name", bundleOf("name" to name))
        // The result is posted before the screen is closed.
        requireActivity().onBackPressed()
    }

    companion object {
        private const val KEY_NAME = "name"

        /** Use this factory method to create a new instance of this fragment using the provided parameters.  */
        fun newInstance(name: String): CustomFolderNameFragment {
            val fragment = CustomFolderNameFragment()
            // Stored under KEY_NAME, which onViewCreated reads back as the initial name.
            val arguments = bundleOf(KEY_NAME to name)
            fragment.arguments = arguments
            return fragment
        }
    }
}
