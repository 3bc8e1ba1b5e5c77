package app.integration

import androidx.fragment.app.Fragment

/**
 * The inputs screen that follows the assignees screen. It works on the activity's view model,
 * which the assignees screen hands on when it creates or finds it again.
 */
class IntegrationInputsFragment : Fragment() {

    private var viewModel: IntegrationViewModel? = null

    fun setViewModel(vm: IntegrationViewModel) {
        viewModel = vm
    }

    companion object {
        val TAG: String = IntegrationInputsFragment::class.java.simpleName

        fun newInstance(vm: IntegrationViewModel): IntegrationInputsFragment {
            val f = IntegrationInputsFragment()
            f.setViewModel(vm)
            return f
        }
    }
}
