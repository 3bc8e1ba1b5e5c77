package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.res.R
import com.belrazo.mepsdk.profile.BaseProfileFragment

class GroupAssignmentFragment : BaseProfileFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_group_assignment, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the whole host activity, not just this fragment.
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onOptionsItemSelected is not called for the toolbar's home button.
        super.setHasOptionsMenu(true)

        activity?.let {
            // The toolbar is installed only when the host is an AppCompatActivity; otherwise this
            // block is skipped.
            val activity = it as? AppCompatActivity ?: return@let
            val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
            }
        }
    }
}
