package app.workflow

/**
 * Declares no members; T only tags the result type, e.g. Callback<Boolean>.
 */
interface Callback<T> {}
