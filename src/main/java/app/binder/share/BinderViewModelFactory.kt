/*
 * Supplies ViewModels for one binder: whatever modelClass is asked for, create returns a
 * BinderShareViewModel built from binderId.
 */
package app.binder.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BinderViewModelFactory(
  private val binderId: String
) : ViewModelProvider.Factory {
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return BinderShareViewModel(binderId) as T
  }
}
