/*
 * Loads workflow templates and binders, sorts them and publishes them for a template list screen
 * through two LiveData outputs. retrieveTemplates fills templateList and passes it to
 * publishTemplates, which posts to templates. retrieveFolderTemplateList fills folderTemplateList
 * for selectedTemplate and posts a time-sorted copy to filteredTemplates. search picks its source
 * by selectedTemplate: when one is set it filters the folder list locally, otherwise it merges
 * cached org templates, cached user templates and a server search, and publishes the result to
 * templates. The nested comparators are chained so that each one falls back to the next on a tie.
 */
package com.belrazo.binder.ui.mitalio

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model2.UserBinder
import com.belrazo.util.Log
import app.interactor.GlobalSearchInteractorImpl
import app.interactor.ResultCallback
import app.interactor.SearchInteractor.SearchCriteria
import app.interactor.SearchInteractor.SearchItem
import app.interactor.SearchInteractor.SearchResultPage
import app.interactor.WorkflowLibraryInteractorImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.ArrayList
import java.util.Comparator
import java.util.UUID

class FlowTemplateViewModel : ViewModel() {
    /**
     * When non-null, refreshTemplates and search work on folderTemplateList and filteredTemplates
     * instead of templateList and templates, and it is the folder passed to
     * retrieveFolderTemplates.
     */
    var selectedTemplate: UserBinder? = null
    private var keyword: String? = null
    /**
     * Kept so that each new search call can cancel the previous server search before that search
     * publishes.
     */
    private var searchJob: Job? = null

    companion object {
        val blankWorkspace = UserBinder("blank_workspace", "")

        /** The list's entry for a new template: the blank workspace placeholder. */
        @JvmField
        val NEW_TEMPLATE = blankWorkspace
    }

    val templates = MutableLiveData<List<UserBinder>>()
    val filteredTemplates = MutableLiveData<List<UserBinder>>()
    val templateRepository = WorkflowLibraryInteractorImpl()
    val requestClient = GlobalSearchInteractorImpl()
    val templateList: MutableList<UserBinder> = ArrayList()
    val folderTemplateList: MutableList<UserBinder> = ArrayList()
    /**
     * Sorts names in ascending order, ignoring case; names that are equal apart from case fall
     * back to case-sensitive descending order, so "abc" sorts before "ABC".
     */
    private val nameSortComparator: Comparator<UserBinder> =
        NameFallbackComparator(NameComparator())
    /**
     * Puts the most recently used first. Ties are broken by last modified time (created time when
     * that is 0) and then by created time, each newest first; a missing timestamp sorts after a
     * present one.
     */
    val timeSortComparator: Comparator<UserBinder> =
        SecondaryTimeComparator(PrimaryTimeComparator(TimeComparator()))


    /**
     * Always returns false, so publishTemplates never prepends the blank workspace, whatever
     * blankWorkspaceEnable is.
     */
    private fun canShowBlankWorkspace(): Boolean = false

    /**
     * Used for an empty keyword: restores the unfiltered list for the current mode without a
     * network call, then reports success.
     */
    private fun refreshTemplates(callback: ResultCallback<Void>?) {
        if (selectedTemplate != null) {
            // toMutableList publishes a copy, so a later clear of folderTemplateList does not
            // change what observers already hold.
            filteredTemplates.value = folderTemplateList.toMutableList()
        } else {
            publishTemplates(templateList, true, true)
        }
        callback?.onSuccess(null)
    }

    /**
     * Turns the callback-based search into a suspend call. It returns null both when the server
     * sends no page and on error, so the caller falls back to the cached templates alone.
     */
    private suspend fun searchFromServer(keyword: String): List<UserBinder>? {
        return suspendCancellableCoroutine { continuation ->
            val requestId = UUID.randomUUID().toString()
            // Each request gets a fresh random id. Only page 0 with up to 1000 items is requested,
            // so matches beyond that are not returned.
            val criteria = SearchCriteria(requestId)
                .searchWorkflowTemplateLibrary(true)
                .keyword(keyword)
                .pageNumber(0)
                .pageSize(1000)
            requestClient.search(
                criteria,
                object : ResultCallback<SearchResultPage> {
                    override fun onSuccess(result: SearchResultPage?) {
                        if (result != null) {
                            val items = this@FlowTemplateViewModel.filterUserBoards(result.items)
                            continuation.resume(items, null)
                        } else {
                            continuation.resume(null, null)
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(
                            "FlowTemplateViewModel",
                            "searchFromServer: errorCode=$errorCode, message=$message"
                        )
                        // The error is logged and turned into a null result rather than an
                        // exception, so search still publishes the local matches.
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    /**
     * Splits dataList into board-type-700 entries sorted by name and board-type-200 entries sorted
     * by time, and publishes them in that order. Entries of neither type are dropped.
     */
    fun publishTemplates(
        dataList: List<UserBinder>,
        blankWorkspaceEnable: Boolean, // control "Blank Workspace" enabled state
        alwaysShowTitle: Boolean
    ) {
        val items = mutableListOf<UserBinder>()
        // This local templates shadows the LiveData property, which is why the last line writes to
        // this.templates.
        val templates = dataList.filter { it.isBoardType700() }.toMutableList()
        val binders = dataList.filter { it.isBoardType200() }.toMutableList()

        templates.sortWith(nameSortComparator)
        binders.sortWith(timeSortComparator)
        if (canShowBlankWorkspace() && blankWorkspaceEnable) {
            items.add(0, blankWorkspace)
        }
        if (templates.isNotEmpty()) {
            items.addAll(templates)
        }
        if (binders.isNotEmpty()) {
            items.addAll(binders)
        }
        // LiveData.setValue must run on the main thread, so publishTemplates has to be called
        // there.
        this.templates.setValue(items)
    }

    /**
     * Keeps only search items whose type is "user_board", in page order. The entity of each such
     * item must be a UserBinder, or the cast throws.
     */
    fun filterUserBoards(items: List<SearchItem>): List<UserBinder> {
        Log.d(
            "FlowTemplateViewModel",
            "handlerSearchResult: $items"
        )
        val userBinders: MutableList<UserBinder> = java.util.ArrayList()
        for (item in items) {
            if ("user_board" == item.type) {
                val entity = item.entity
                userBinders.add(entity as UserBinder)
            }
        }
        return userBinders
    }

    /**
     * Replaces folderTemplateList with the templates of selectedTemplate, dropping any later entry
     * whose boardId repeats an earlier one; TextUtils.equals treats two null ids as equal. It then
     * sorts by time and publishes a copy. On error the list is left as it was and the error is
     * forwarded.
     */
    fun retrieveFolderTemplateList(callback: ResultCallback<Void>?) {
        templateRepository.retrieveFolderTemplates(
            selectedTemplate,
            object : ResultCallback<List<UserBinder>> {
                override fun onSuccess(result: List<UserBinder>?) {
                    Log.d(
                        "FlowTemplateViewModel",
                        "retrieveFolderTemplateList: "
                    )
                    // Cleared before the loop so that the duplicate check only sees entries from
                    // this result.
                    folderTemplateList.clear()
                    if (result != null) {
                        for (template in result) {
                            val userBinder =
                                folderTemplateList.find {
                                    TextUtils.equals(
                                        it.boardId,
                                        template.boardId
                                    )
                                }
                            if (userBinder == null) {
                                folderTemplateList.add(template)
                            }
                        }
                    }
                    folderTemplateList.sortWith(this@FlowTemplateViewModel.timeSortComparator)
                    filteredTemplates.value = folderTemplateList.toMutableList()
                    callback?.onSuccess(null)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "FlowTemplateViewModel",
                        "retrieveFolderTemplateList: errorCode=$errorCode, message=$message"
                    )
                    callback?.onError2(errorCode, message)
                }
            }
        )
    }

    /**
     * Removes duplicates the same way as the folder load. It publishes through publishTemplates,
     * so the split by board type and the sorting happen there rather than here.
     */
    fun retrieveTemplates(callback: ResultCallback<Void>?) {
        templateRepository.retrieveTemplates(
            object : ResultCallback<List<UserBinder>> {
                override fun onSuccess(userTemplates: List<UserBinder>?) {
                    Log.d(
                        "FlowTemplateViewModel",
                        "retrieveTemplates: "
                    )
                    templateList.clear()
                    if (userTemplates != null) {
                        for (userBinder in userTemplates) {
                            val existing =
                                templateList.find { it -> TextUtils.equals(it.boardId, userBinder.boardId)
                                }
                            if (existing == null) {
                                templateList.add(userBinder)
                            }
                        }
                    }
                    publishTemplates(templateList, true, true)
                    callback?.onSuccess(null)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "FlowTemplateViewModel",
                        "retrieveTemplates: errorCode=$errorCode, message=$message"
                    )
                    callback?.onError2(errorCode, message)
                }
            }
        )
    }

    fun search(keyword: String, callback: ResultCallback<Void>?) {
        // Cancelling first means that a server search still running from an earlier call never
        // publishes over this one.
        searchJob?.cancel()
        // Only a truly empty string counts here. "  " passes this check, is trimmed to an empty
        // key below, and then matches every name.
        if (keyword.isEmpty()) {
            refreshTemplates(callback)
            return
        }
        // Local matching uses the trimmed, lower-cased key, but the server search below receives
        // the original keyword.
        val key = keyword.trim().toString().lowercase()
        // Folder mode matches on the workflow name only. A template with no workflow is matched
        // against the empty string, so it appears only when the key is empty.
        if (selectedTemplate != null) {
            filteredTemplates.setValue(folderTemplateList.filter {
                (it.workflow?.name ?: "").contains(key, true)
            }.toMutableList())
            callback?.onSuccess(null)
        } else {
            // The coroutine is cancelled when the ViewModel is cleared or another search starts.
            // The callback is then never invoked.
            searchJob = viewModelScope.launch {
                val remoteResults = searchFromServer(keyword)

                val sharedUserTemplates =
                    templateRepository.getUserTemplates().values.filter {
                        // For board type 700 the binder's own name is matched; for other types the
                        // workflow name is matched.
                        val name = if (it.isBoardType700) it.name else (it.workflow?.name ?: "")
                        name.contains(key, true)
                    }
                // Org templates are limited to board type 700 before matching, so org binders of
                // other types never appear in results.
                val sharedOrgTemplates =
                    templateRepository.getOrgTemplates().values
                        .filter { it.isBoardType700 }
                        .filter {
                            val name = if (it.isBoardType700) it.name else (
                                it.workflow?.name ?: ""
                                )
                            name.contains(key, true)
                        }
                val allTemplates = mutableListOf<UserBinder>()
                // The order decides the deduplication below: the first entry with a given boardId
                // wins, so org beats user, and user beats server. If org and server both return
                // boardId "x", only the org copy is kept.
                allTemplates.addAll(sharedOrgTemplates)
                allTemplates.addAll(sharedUserTemplates)
                if (remoteResults != null) {
                    allTemplates.addAll(remoteResults)
                }
                // Deduplicate by boardId
                val seenIds = mutableSetOf<String?>()
                val uniqueTemplates = mutableListOf<UserBinder>()
                for (binder in allTemplates) {
                    if (seenIds.add(binder.boardId)) {
                        uniqueTemplates.add(binder)
                    }
                }
                // Convert back to mutable list
                val mutableTemplateList = uniqueTemplates.toMutableList()
                // false keeps the blank workspace out of search results. publishTemplates then
                // re-sorts the merged list by type, so the merge order only decides which
                // duplicate survives.
                publishTemplates(mutableTemplateList, false, true)
                callback?.onSuccess(null)
            }
        }
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword
    }

    /**
     * Wraps another comparator and, only when that one reports a tie, orders by name
     * case-sensitively in descending order, because the arguments are swapped.
     */
    class NameFallbackComparator(private val base: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(a: UserBinder, b: UserBinder): Int {
            val result = base.compare(a, b)
            return if (result == 0)
                compareValues(b.name, a.name)
            else
                result
        }
    }

    /**
     * Compares lower-cased names, so "Beta" and "beta" tie and are left to the wrapping
     * comparator.
     */
    class NameComparator : Comparator<UserBinder>{
        override fun compare(a: UserBinder, b: UserBinder): Int {
            val aName = a.name.lowercase()
            val bName = b.name.lowercase()
            return compareValues(aName, bName)
        }
    }

    /**
     * On a tie, compares b's created time against a's, so the newest created comes first and
     * missing times go last.
     */
    class SecondaryTimeComparator(private val base: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(a: UserBinder, b: UserBinder): Int {
            var result = base.compare(a, b)
            if (result == 0) {
                val aTime: Long? = b.workflow?.createdTime
                val bTime: Long? = a.workflow?.createdTime
                result = compareValues(aTime, bTime)
            }
            return result
        }
    }

    /**
     * On a tie, uses last modified time, substituting created time when it is exactly 0, newest
     * first. Example: a has modified 0 and created 50, b has modified 40; the values become 50
     * against 40, so a comes first.
     */
    class PrimaryTimeComparator(private val base: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(a: UserBinder, b: UserBinder): Int {
            var result = base.compare(a, b)
            if (result == 0) {
                var aTime = b.workflow?.lastModifiedTime
                if (aTime != null && aTime == 0L) {
                    aTime = b.workflow?.createdTime
                }

                var bTime = a.workflow?.lastModifiedTime
                if (bTime != null && bTime == 0L) {
                    bTime = a.workflow?.createdTime
                }
                result = compareValues(aTime, bTime)
            }
            return result
        }
    }

    /**
     * The base of the chain puts the most recently used first, because b's timestamp is compared
     * against a's. Example: a has 5 and b has 9, so compareValues(9, 5) > 0 and b comes first.
     */
    class TimeComparator : Comparator<UserBinder> {
        override fun compare(a: UserBinder, b: UserBinder): Int {
            val aTime: Long? = b.workflow?.lastUsedTimestamp
            val bTime: Long? = a.workflow?.lastUsedTimestamp
            return compareValues(aTime, bTime)
        }
    }

    /** The list screens' names for loading and searching the templates. */
    fun reloadTemplates(callback: ResultCallback<Void>?) = retrieveTemplates(callback)

    fun loadTemplates(callback: ResultCallback<Void>?) = retrieveTemplates(callback)

    fun searchTemplates(keyword: String, callback: ResultCallback<Void>?) = search(keyword, callback)
}
