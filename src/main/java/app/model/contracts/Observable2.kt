package app.model.contracts

import app.workflow.Callback

/**
 * Joins Reader2 and Callback over the same R and adds no members.
 */
interface Observable2<R> : Reader2<R>, Callback<R>
