/*
 * Builds a plain list view in code, with no layout file, from the board carried in the fragment's
 * arguments; each row is one user's display name as DisplayNames resolves it for that board.
 */
package app.roles

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.media2.DisplayNames
import app.page.BaseFragment
import com.belrazo.binder.ui.vo.BinderObjectVO
import parcel.ParcelUtils

/**
 * The participants of a restricted workspace: the board's members, one row each. The board comes
 * wrapped under "BinderObjectVO".
 */
class ParticipantPresenter : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When vo is null, board is null too and the list shows no rows.
        val vo = ParcelUtils.unwrap(arguments?.getParcelable<Parcelable>("BinderObjectVO")) as BinderObjectVO?
        val board = vo?.toBinderObject()
        val rows = ArrayList<String>()
        board?.getUsers(true)?.forEach { rows.add(DisplayNames.contactDisplayNameForBinder(it, board)) }
        val list = ListView(requireContext())
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        rootView = list
        return list
    }
}
