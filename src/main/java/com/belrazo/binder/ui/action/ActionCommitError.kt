/*
 * Holds a commit failure as an error code plus an optional message. Equality and hashing use both
 * fields, so two errors with the same code and message are equal.
 */
package com.belrazo.binder.ui.action

class ActionCommitError(val errorCode: Int, val message: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionCommitError) return false
        if (errorCode != other.errorCode) return false
        return if (message != other.message) false else true
    }

    override fun hashCode(): Int {
        var result = errorCode
        // A null message adds 0; e.g. code 404 with a null message hashes to 31 * 404 = 12524.
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ActionCommitError(errorCode=$errorCode, message=$message)"
    }
}
