package app.model.contracts

import app.workflow.Callback

/**
 * Joins Reader and Callback over the same R and adds no members.
 */
interface Observable<R> : Reader<R>, Callback<R>
