/*
 * A contacts fragment variant that caps its items at 10 and keeps the filter container hidden
 * whatever visibility is requested.
 */
package app.roles

import android.os.Bundle
import android.view.View
import app.contacts2.ContactsFragment

class BaseRolesFragment : ContactsFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.maxItems = 10
    }

    override fun setFilterVisible(show: Boolean) {
        if (filterContainer != null) {
            filterContainer!!.visibility = View.GONE
        }
    }
}
