/*
 * Runs a login for LoginData passed in its arguments, inside a fragment added to the activity
 * without a container. onCreate registers the login observers, copies the arguments into loginData
 * and starts login only if the waiting-room check lets it. Account events then decide what
 * follows: a logout queues this fragment to be shown again, a deletion restarts login, and a
 * switch queues a re-show and then hands the switch to handleAccountSwitch. Login errors appear in
 * a dialog that cannot be cancelled, and its OK button removes the fragment.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.media2.ActionQueue
import app.media2.PendingAction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.util.Log
import app.model2.AccountEntity
import pending.PendingTask
import app.res.R

class AutomaticLoginFragment : BaseLoginFragment() {
    companion object {
        /**
         * Declared as an extension inside the companion so it can reach the private dismissSelf;
         * the dialog and which arguments are ignored, and retry behaves exactly like OK.
         */
        private fun AutomaticLoginFragment.onRetryClicked(dialog: DialogInterface, which: Int) {
            dismissSelf()
        }

        private fun AutomaticLoginFragment.onOkClicked(dialog: DialogInterface, which: Int) {
            dismissSelf()
        }

        /**
         * The pending task is stored only when non-null, so reading "pending_task" later yields
         * null when none was given.
         */
        private fun newInstance(loginData: LoginData, pendingTask: PendingTask?): Fragment {
            val fragment = AutomaticLoginFragment()
            val args = Bundle().apply {
                putParcelable("login_data", loginData)
                pendingTask?.let { putParcelable("pending_task", it) }
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Only an AppCompatActivity gets the fragment; any other activity is logged and then
         * ignored. The fragment is added under a fixed tag with no container id, and commit()
         * applies the transaction asynchronously.
         */
        fun show(activity: Activity, loginData: LoginData, pendingTask: PendingTask?) {
            Log.d("AutomaticLoginFragment", "show(), activity=$activity")
            if (activity is AppCompatActivity) {
                val fragment = newInstance(loginData, pendingTask)
                activity.supportFragmentManager.beginTransaction().add(fragment, "AutomaticLoginFragment").commit()
            }
        }
    }

    /**
     * When the host is null or not an AppCompatActivity, the fragment stays attached.
     */
    private fun dismissSelf() {
        when (val activity = hostActivity) {
            is AppCompatActivity -> {
                activity.supportFragmentManager.beginTransaction().remove(this).commit()
            }

            else -> {}
        }
    }

    override fun getLifecycleOwner(): LifecycleOwner = this

    override fun onAccountOperation(operationState: AccountEvent, account: AccountEntity) {
        Log.d(
            "AutomaticLoginFragment",
            "onLogoutAccountSuccess(), operateState=${operationState.type}",
        )
        // A logout queues a new instance that carries the same loginData but drops any pending
        // task; the queue supplies whichever activity runs the action.
        if (operationState.type == AccountEvent.AccountEventType.LOGGEDOUT) {
            ActionQueue.getInstance().add(object : PendingAction() {
                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
        } else if (operationState.type == AccountEvent.AccountEventType.DELETED) {
            // Event types other than the three handled here do nothing.
            startLogin(loginData)
        } else if (operationState.type == AccountEvent.AccountEventType.SWITCHED) {
            ActionQueue.getInstance().add(object : PendingAction() {
                // The action declines to run on a LoadingActivity, so the re-show targets some
                // other activity.
                override fun canRun(activity: Activity): Boolean {
                    // Don't show if on Loading Page
                    return activity !is LoadingActivity
                }

                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
            // This runs after the re-show is queued, and it passes the event's own account rather
            // than the account parameter.
            handleAccountSwitch(autoLogin = false, waitForSwitching = true, operationState.account)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are registered before the arguments are read, so they are in place before
        // startLogin can run.
        observeLoginData()
        arguments?.also {
            // From API 33 the typed getParcelable is used; older versions use the untyped form
            // with a safe cast, so a value of the wrong type becomes null and login is skipped.
            val dataInArgs: LoginData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("login_data", LoginData::class.java)
            } else {
                it.getParcelable<Parcelable>("login_data") as? LoginData
            }

            dataInArgs?.also { data ->
                loginData.update(data)
                val waitingRoomCallback = DialogInterface.OnClickListener { dialog, which ->
                    onRetryClicked(dialog, which)
                }
                // startLogin runs only when handleWaitingRoom returns true; the retry listener
                // handed to it only removes this fragment.
                if (handleWaitingRoom(loginData.waitingRoomCallback, waitingRoomCallback)) {
                    startLogin(loginData)
                }
            }
        }
    }

    /**
     * super is not called, so any view setup in the base class is skipped for this fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Do nothing here
    }

    /**
     * Titles and messages start at the generic verify-code error strings. Codes 102 and 401, and
     * any unlisted code, keep them; 3000 switches to the login-failed strings only on phones;
     * 80000 and 80010 show the not-allowed message with no title. For example, 3000 on a tablet
     * keeps the generic title and message.
     */
    override fun onLoginError(accountType: Int, errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        var title = R.string.verify_code_error_title
        var message = R.string.verify_code_error_message
        when (errorCode) {
            102, 401 -> {
                // Keeps the default title and message
            }

            3000 -> {
                if (!DialogUtils.isTablet(hostActivity)) {
                    title = R.string.verify_code_login_failed
                    message = R.string.verify_code_login_failed_message
                }
            }

            80000, 80010 -> {
                message = R.string.login_not_allowed_message
                // A title of 0 marks "no title" for the check below.
                title = 0
            }
        }

        if (title != 0) {
            builder.setTitle(title)
        }
        // Because the dialog cannot be cancelled, OK is the only way to close it, and OK also
        // removes this fragment.
        builder.setMessage(message).setCancelable(false).setPositiveButton(
            R.string.verify_code_ok,
        ) { dialog: DialogInterface, which -> onOkClicked(dialog, which) }
        builder.show()
    }
}
