package integration

import androidx.fragment.app.Fragment

/** The screen for a Jumio action's details; NewActionActivity titles it as an add or an edit. */
class JumioDetailsFragment : Fragment()
