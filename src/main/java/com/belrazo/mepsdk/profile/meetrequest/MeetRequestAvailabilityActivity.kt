/*
 * Hosts the meeting-request availability screens in one fragment container under a shared toolbar.
 * On first creation it adds AvailabilityFragment. Whenever the back stack changes,
 * updateToolbarForFragment sets the title, the title's auto-size and the navigation icon for the
 * fragment now on top. The window is drawn edge to edge, and applyWindowInsets turns the system
 * bar and keyboard insets into padding. The view model is obtained with this activity as its
 * owner.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import app.meet.MeetRequestViewModel
import app.page.BaseActivity
import app.res.R
class MeetRequestAvailabilityActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    private lateinit var viewModel: MeetRequestViewModel

    /**
     * The toolbar's navigation icon acts exactly like the system back button.
     */
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    /**
     * The top inset pads the app bar so the toolbar sits below the status bar. The side and bottom
     * insets pad the content. Including the IME means that with the keyboard open the bottom
     * padding covers the keyboard rather than only the navigation bar.
     */
    private fun applyWindowInsets(appBar: AppBarLayout, container: View, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.ime())
        appBar.setPadding(
                appBar.paddingLeft,
                windowInsets.top,
                appBar.paddingRight,
                appBar.paddingBottom
        )
        container.setPadding(
                windowInsets.left,
                container.paddingTop,
                windowInsets.right,
                windowInsets.bottom
        )
        // Returning CONSUMED stops child views from applying the same insets again.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Pending transactions run first so findFragmentById sees the newest fragment. The back icon
     * is reset each time, and only the detail and edit screens swap it for a close icon.
     * CalendarTypeFragment leaves auto-size as it was. Any other fragment keeps the previous
     * title.
     */
    private fun updateToolbarForFragment() {
        supportFragmentManager.executePendingTransactions()
        mToolbar.setNavigationIcon(R.drawable.ic_back)
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (current is AvailabilityFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.availability)

        } else if (current is MeetRequestDetailFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.meet_request_detail)
            mToolbar.setNavigationIcon(R.drawable.ic_close)

        } else if (current is MeetRequestEditFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.meet_request_edit)
            mToolbar.setNavigationIcon(R.drawable.ic_close)

        } else if (current is MeetRequestTimeFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.meet_request_time)

        } else if (current is CalendarTypeFragment) {
            // Any calendar type other than this exact string gets the generic title.
            if (current.calendarType == "calendar_type_google") {
                mToolbarTitle.text = getString(R.string.calendar_type_google)
            } else {
                mToolbarTitle.text = getString(R.string.calendar_type_other)
            }
        }
    }

    private fun setTitleAutoSize(canAutoSize: Boolean) {
        if (canAutoSize) {
            // The title shrinks from 20sp down to 12sp, in 1sp steps, to fit the toolbar.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    mToolbarTitle, 12, 20, 1, TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mToolbarTitle, TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    override fun onBackStackChanged() {
        updateToolbarForFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_meet_request_availability)
        viewModel = ViewModelProvider(this).get(MeetRequestViewModel::class.java)
        mToolbar = findViewById<Toolbar>(R.id.toolbar)!!
        mToolbarTitle = mToolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)!!
        super.setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        mToolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // On recreation the fragment manager restores the fragments itself. This first fragment is
        // not on the back stack, so it stays as the base screen.
        if (savedInstanceState == null) {
            val fragment = AvailabilityFragment.newInstance()
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
        // commit is asynchronous, so without this the toolbar update below would find no fragment
        // on first launch.
        supportFragmentManager.executePendingTransactions()
        updateToolbarForFragment()
        // The listener is added after the initial update, so later toolbar changes happen only
        // through back stack changes.
        supportFragmentManager.addOnBackStackChangedListener(this)

        val rootView = findViewById<View>(R.id.main_content)!!
        val appBar = findViewById<AppBarLayout>(R.id.app_bar)!!
        // The listener goes on the root view, while the padding is applied to the app bar and to
        // this root.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            applyWindowInsets(appBar, rootView, v, insets)
        }
    }

}
