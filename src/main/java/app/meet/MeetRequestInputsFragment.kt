package app.meet

import androidx.fragment.app.Fragment

/**
 * The inputs screen that follows the assignees screen. It works on the activity's view model,
 * which the assignees screen hands on when it creates or finds it again.
 */
class MeetRequestInputsFragment : Fragment() {

    private var viewModel: MeetRequestViewModel? = null

    fun setViewModel(vm: MeetRequestViewModel) {
        viewModel = vm
    }

    companion object {
        val TAG: String = MeetRequestInputsFragment::class.java.simpleName

        fun newInstance(vm: MeetRequestViewModel): MeetRequestInputsFragment {
            val f = MeetRequestInputsFragment()
            f.setViewModel(vm)
            return f
        }
    }
}
