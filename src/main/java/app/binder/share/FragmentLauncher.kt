/*
 * Lets a component hand a fragment and an optional tag to whatever displays it.
 */
package app.binder.share

import androidx.fragment.app.Fragment

interface FragmentLauncher {
  fun showFragment(fragment: Fragment, tag: String?)
}
