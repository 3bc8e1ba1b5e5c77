/*
 * Shows an envelope as two swipeable pages under a tab strip: page 0 is the envelope form, built
 * from this fragment's arguments, and page 1 is the signers page. onViewCreated looks up the
 * activity-scoped shared view model and installs the layout's toolbar as the activity's action
 * bar. It then sets the pager adapter and links the tabs to the pages through a mediator that asks
 * configureTab for each tab's title. The adapter is built on the activity, so the page fragments
 * follow the activity's fragment manager and lifecycle.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import docusign.SharedEnvelopeViewModel
import docusign.SignersTabFragment
import app.page.BaseFragment
import app.res.R

class EnvelopeTabsFragment : BaseFragment() {

    private lateinit var mViewPager: ViewPager2
    private lateinit var mTabLayout: TabLayout
    private lateinit var sharedModel: SharedEnvelopeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_envelope_tabs, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so any page that asks the same activity for this class gets this
        // same instance.
        sharedModel = ViewModelProvider(requireActivity()).get(
            SharedEnvelopeViewModel::class.java)
        // the bar that shows the pages' menus (the signers page's Next)
        (requireActivity() as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))
        mTabLayout = view.findViewById<TabLayout>(R.id.tabs)
        mViewPager = view.findViewById<ViewPager2>(R.id.view_pager)
        // The adapter has to be set before the mediator is attached, because attach fails on a
        // pager with no adapter.
        mViewPager.adapter = TabsPagerAdapter(requireActivity(), arguments)

        // Attach the tabs to the viewPager
        val tabLayoutMediator = TabLayoutMediator(
            mTabLayout, mViewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                configureTab(
                    tab,
                    position
                )
            }
        )
        // attach creates one tab per page now and keeps tab selection and pager position in sync
        // from then on.
        tabLayoutMediator.attach()
    }

    /**
     * Only positions 0 and 1 get a title; that covers every page the adapter reports.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        when (position) {
            0 -> tab.text = getString(R.string.docusign_tab_file)
            1 -> tab.text = getString(R.string.docusign_tab_signers)
        }
    }

    /**
     * args goes only to the form page; every position other than 0 gets a new signers page.
     */
    class TabsPagerAdapter(fa: FragmentActivity, private val args: Bundle?) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            val fragment: Fragment
            when (position) {
                0 -> {
                    fragment = EnvelopeFormFragment.create(args)
                }
                else -> fragment = SignersTabFragment()
            }
            return fragment
        }
    }

    companion object {
        /**
         * The arguments are an empty Bundle, never null, and that same bundle is what the form
         * page receives.
         */
        fun create(): EnvelopeTabsFragment {
            val args = Bundle()
            val fragment = EnvelopeTabsFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
