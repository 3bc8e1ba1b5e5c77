/*
 * Calls refresh on the given meet list view model when a user binder list resource is COMPLETED;
 * other statuses do nothing.
 */
package app.conversation

import app.meet.calendar.MeetListViewModel
import app.model2.UserBinder
import resource.Resource

internal class CompletedRefreshListenerB(private val viewModel: MeetListViewModel) :
  Function1<Resource<List<UserBinder>>, Unit> {
  override operator fun invoke(resource: Resource<List<UserBinder>>) {
    if (resource.status == Resource.ResourceStatus.COMPLETED) {
      viewModel.refresh()
    }
  }
}
