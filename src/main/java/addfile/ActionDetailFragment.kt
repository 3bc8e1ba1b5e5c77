package addfile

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
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FolderItem
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.widget.MenuButton

/**
 * The new-folder page of the add-content list (entry 500): the name is typed in and the folder is
 * made at the top of the binder that the arguments name under "binder_id". The page closes once
 * the folder is made; a failure shows the error and keeps the page open.
 */
class ActionDetailFragment : BaseFragment() {
    private lateinit var nameView: EditText
    private var createItem: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_folder_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        nameView = view.findViewById(R.id.et_folder_name)!!
        nameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                createItem?.actionView?.isEnabled = folderName().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val item = menu.add(0, R.id.menu_create_folder, 0, R.string.Create)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val button = MenuButton(requireContext())
        button.setText(getString(R.string.Create))
        button.setOnClickListener { createFolder() }
        button.isEnabled = folderName().isNotEmpty()
        item.actionView = button
        createItem = item
    }

    /** The typed name, trimmed, without the slashes that a folder name cannot hold. */
    private fun folderName(): String = nameView.text.toString().trim().replace("[/\\\\]".toRegex(), "")

    private fun createFolder() {
        val name = folderName()
        val binderId = arguments?.getString("binder_id")
        if (name.isEmpty() || binderId.isNullOrEmpty()) {
            return
        }
        showProgress()
        val interactor = BinderFileFolderInteractorImpl()
        interactor.subscribeEvents(Board(binderId), null, null)
        // findMember sends CREATE_FOLDER; a null parent folder makes the folder at the top.
        interactor.findMember(name, null, object : ResultCallback<FolderItem> {
            override fun onSuccess(folder: FolderItem?) {
                hideProgress()
                activity?.finish()
            }

            override fun onError2(errorCode: Int, message: String?) {
                hideProgress()
                DialogUtils.showError(requireContext(), errorCode, message)
            }
        })
    }
}
