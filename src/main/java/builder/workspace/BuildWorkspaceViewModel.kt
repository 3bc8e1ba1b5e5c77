package builder.workspace

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.interactor.BizPortalManager
import app.interactor.MyProfileInteractorImpl
import app.mitalio.CreateFlowViewModel
import app.model2.UserBinder
import kotlinx.coroutines.launch

/**
 * BuildWorkspaceActivity's state, shared by its pages: the org whose templates are offered (the
 * user's own unless the activity is given one), the templates, and the workspace made from the
 * chosen template, through the flow creation of CreateFlowViewModel.
 */
class BuildWorkspaceViewModel : CreateFlowViewModel() {

    var templateOrgId: String = MyProfileInteractorImpl.getInstance().currentUser.orgId ?: ""

    val templatesLiveData = MutableLiveData<List<UserBinder>>()

    fun loadTemplates() {
        viewModelScope.launch {
            templatesLiveData.value = try {
                BizPortalManager.queryTemplateList(templateOrgId)
            } catch (e: Exception) {
                Log.w("BuildWorkspaceViewModel", "queryTemplateList failed for org $templateOrgId", e)
                emptyList()
            }
        }
    }

    fun setBoard(board: UserBinder?) {
        setWorkflowBoard(board)
    }

    fun launchWorkspaceDefault() {
        createFlowConversation()
    }
}
