package app.binder.files

import app.interactor.GlobalSearchInteractorImpl
import app.interactor.SearchInteractor
import app.model2.UserBinder

/** The user's recent files, less signed files and files deleted meanwhile. */
val feedCache: PagedListCache = PagedListCache(GlobalSearchInteractorImpl(),
    PagedListCache.PagerSource { SearchInteractor.AggregatedCriteria.files() }, DeletedFileFilter(), "feedCache")

/** The user's actions that wait on others. */
val pendingCache: PagedListCache = UserBinder.createPendingActionsRepo()

/** The user's actions that wait on the user. */
val yourTurnCache: PagedListCache = UserBinder.createYourTurnActionsRepo()

/** All of the user's open actions, counted for those that the overview does not list. */
val countCache: PagedListCache = UserBinder.createOpenActionsRepo()

/** Empties the four overview caches. */
fun clearCaches() {
    feedCache.clearCache()
    pendingCache.clearCache()
    yourTurnCache.clearCache()
    countCache.clearCache()
}
