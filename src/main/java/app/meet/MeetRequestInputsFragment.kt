package app.meet

/**
 * The inputs screen that follows the assignees screen: the meet request's scheduler, working on
 * the activity's view model, which the assignees screen hands on when it creates or finds it again.
 */
class MeetRequestInputsFragment : SchedulerFragment() {

    // The JVM name keeps it apart from the inherited property's setter, which it calls.
    @JvmName("handViewModel")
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
