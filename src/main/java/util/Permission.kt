package util

import app.media2.ActionEntry

/** What one role placeholder of a workflow may do: the action entry of BinderActionUtil. */
typealias Permission = ActionEntry
