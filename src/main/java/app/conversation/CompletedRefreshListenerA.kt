/*
 * Refreshes the given meet list view model once a user binder list resource reports COMPLETED;
 * other statuses are ignored.
 */
package app.conversation

import app.meet.calendar.MeetListViewModel
import app.model2.UserBinder
import resource.Resource

internal class CompletedRefreshListenerA(private val viewModel: MeetListViewModel) :
  Function1<Resource<List<UserBinder>>, Unit> {
  override operator fun invoke(resource: Resource<List<UserBinder>>) {
    if (resource.status == Resource.ResourceStatus.COMPLETED) {
      viewModel.refresh()
    }
  }
}
