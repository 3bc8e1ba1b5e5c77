/*
 * Shows a screen where the user types a reason and hands it back to the hosting activity as that
 * activity's result. The view is laid out edge-to-edge, and an insets listener pads the app bar at
 * the top and the container at the bottom. The toolbar's navigation button cancels with
 * RESULT_CANCELED. A Send action view, installed on the menu_send item, returns RESULT_OK with the
 * trimmed text. Either path finishes the activity.
 */
package com.belrazo.binder.ui.chat

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.page.BaseFragment
import app.res.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.widget.MenuButton

/**
 * 链接原因
 *
 */
class ReasonFragment : BaseFragment() {
    private lateinit var etMessage: TextInputEditText
    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_reason, container, false)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Edge-to-edge drawing is why the insets listener below must add the padding itself.
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)

        etMessage = view.findViewById<TextInputEditText>(R.id.et_reason)!!
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener { onCancelClicked(it) }
        val container = view.findViewById<ViewGroup>(R.id.root_container)!!
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar_layout)!!
        // Combining systemBars and ime gives, per side, the larger of the two, so with a 48px
        // navigation bar and a 300px keyboard the bottom padding becomes 300px and the input stays
        // above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
            val typedInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.ime()
            )

            appBarLayout.updatePadding(top = typedInsets.top)
            container.updatePadding(bottom = typedInsets.bottom)

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        val menuItem = toolbar.getMenu().findItem(R.id.menu_send)
        // The Send button is added only when the toolbar's menu contains menu_send; otherwise the
        // screen can only be cancelled.
        if (menuItem != null) {
            val sendButton = MenuButton(requireContext())
            sendButton.setText(getString(R.string.Send))
            sendButton.setOnClickListener { onSendClicked(it) }
            menuItem.setActionView(sendButton)
        }
    }


    private fun onCancelClicked(view: View) {
        requireActivity().setResult(Activity.RESULT_CANCELED)
        requireActivity().finish()
    }

    private fun onSendClicked(view: View) {
        sendReason()
    }


    private fun sendReason() {
        val intent = Intent()
        // The text is trimmed, so all-blank input is returned as an empty string, still with
        // RESULT_OK.
        intent.putExtra("reason_to_connect", etMessage.getText().toString().trim())
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }
}
