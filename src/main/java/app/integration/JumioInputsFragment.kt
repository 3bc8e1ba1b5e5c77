package app.integration

import androidx.fragment.app.Fragment

/**
 * The inputs screen that follows the assignees screen. It works on the activity's view model,
 * which the assignees screen hands on when it creates or finds it again.
 */
class JumioInputsFragment : Fragment() {

    private var viewModel: JumioViewModel? = null

    fun setViewModel(vm: JumioViewModel) {
        viewModel = vm
    }

    companion object {
        val TAG: String = JumioInputsFragment::class.java.simpleName

        fun newInstance(vm: JumioViewModel): JumioInputsFragment {
            val f = JumioInputsFragment()
            f.setViewModel(vm)
            return f
        }
    }
}
