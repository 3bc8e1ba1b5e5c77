/*
 * Refreshes the meet list view model only when the incoming user binder list resource has status
 * COMPLETED; anything else is ignored.
 */
package app.conversation

import app.meet.calendar.MeetListViewModel
import app.model2.UserBinder
import resource.Resource

internal class CompletedRefreshListenerC(private val viewModel: MeetListViewModel) :
  Function1<Resource<List<UserBinder>>, Unit> {
  override operator fun invoke(resource: Resource<List<UserBinder>>) {
    if (resource.status == Resource.ResourceStatus.COMPLETED) {
      viewModel.refresh()
    }
  }
}
