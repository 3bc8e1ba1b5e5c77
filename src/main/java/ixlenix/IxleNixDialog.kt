package ixlenix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import branding.OrgBranding
import app.res.R

/**
 * The dialog to prompt the user when the organization is expired.
 */
class IxleNixDialog : DialogFragment() {
    /**
     * Show the instance of this dialog
     */
    fun show(fragmentManager: FragmentManager) {
        // The class name is the fragment tag, so the shown dialog can be found by it.
        show(fragmentManager, "IxleNixDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only when called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NO_TITLE, OrgBranding.getInstance().getThemeRes(context))
        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment adds the view to its dialog itself.
        return inflater.inflate(R.layout.mepwl_dialog_org_expired, container, false)
    }

    companion object {
        /**
         * Create a new instance of this dialog.
         */
        fun create(): IxleNixDialog {
            return IxleNixDialog()
        }
    }
}
