/*
 * Starts the view-creation steps in a new coroutine on the main dispatcher of the given scope and
 * returns without waiting for them.
 */
package app.meet.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnViewCreateCoroutine(private val view: MemberListView?, private val presenter: MeetFlowEditPresenter) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch(Dispatchers.Main) {
            OnViewCreateContinuation(view, presenter).invoke()
        }
    }
}
