package esign

import androidx.fragment.app.Fragment

/**
 * The screen that the template list's new-template entry opens in a stack activity. That entry is
 * not offered while the list shows no blank workspace, so the screen has no views of its own.
 */
class ESignRequest : Fragment()
