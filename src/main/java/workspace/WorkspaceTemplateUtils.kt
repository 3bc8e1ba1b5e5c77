package workspace

import android.content.Context
import app.res.R

/** How the workspace builder shows a template, and names the workspace made from it. */
object WorkspaceTemplateUtils {

    fun formatTitle(name: String, context: Context): String = name

    /** The template's description; one without a description shows its name. */
    fun formatDescription(name: String, description: String, context: Context): String =
        if (description.isEmpty()) name else description

    /** The new workspace is named after its template. */
    fun formatTopic(name: String, context: Context): String = name

    fun getIconRes(name: String, context: Context): Int = R.drawable.mepwl_workspace_template_icon
}
