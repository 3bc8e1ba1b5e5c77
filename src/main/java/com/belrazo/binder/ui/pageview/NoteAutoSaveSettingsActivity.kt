/*
 * Lets the user turn note auto-save on or off, either for a binder page passed in the intent or
 * for a bare flag supplied by the caller. onCreate settles the starting value, checks the matching
 * radio button, and the Save button stays enabled only while the current choice differs from that
 * starting value. saveSettings writes the choice to the page through PageInteractorImpl and closes
 * on success, or, when there is no page, returns the flag as the activity result. The radio
 * listener uses mSaveBtn, which is only assigned once the options menu is inflated.
 */
package com.belrazo.binder.ui.pageview

import app.page.BaseActivity

import app.res.R

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar

import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.util.Log

import app.dialog.AlertDialogBuilder

import app.model2.BinderPage

import app.interactor.ResultCallback
import app.interactor.PageInteractorImpl

import parcel.ParcelUtils

class NoteAutoSaveSettingsActivity : BaseActivity() {
    private var binderPage: BinderPage? = null
    private lateinit var mRadioGroup: RadioGroup
    private lateinit var mRbEnable: AppCompatRadioButton
    private lateinit var mRbDisable: AppCompatRadioButton
    private lateinit var mSaveBtn: Button
    /**
     * The value the screen opened with. Save is enabled only when autoSaveEnabled differs from it.
     */
    private var initialAutoSaveEnabled: Boolean = true
    private var autoSaveEnabled: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_auto_save_settings)
        val toolBar: Toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolBar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolBar.setNavigationOnClickListener {
            onBackPressed()
        }
        intent?.let {
            binderPage = parseBinderPage(intent)
            initialAutoSaveEnabled = intent.getBooleanExtra("initial_auto_save_settings", true)
        }
        // The page's own flag wins over the intent extra. For example, an extra of true with a
        // page whose isAutoSaveNote is false starts the screen at false.
        initialAutoSaveEnabled = binderPage?.isAutoSaveNote ?: initialAutoSaveEnabled
        autoSaveEnabled = initialAutoSaveEnabled
        mRadioGroup = findViewById(R.id.group)!!
        mRbEnable = findViewById(R.id.rb_enable)!!
        mRbDisable = findViewById(R.id.rb_disable)!!
        mRbEnable.isChecked = initialAutoSaveEnabled
        mRbDisable.isChecked = !initialAutoSaveEnabled
        // The listener is attached after the initial checks are set, so opening the screen does
        // not fire it.
        mRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_enable -> {
                    autoSaveEnabled = true
                }
                R.id.rb_disable -> {
                    autoSaveEnabled = false
                }
            }
            // If the screen opened at true and the user picks disable, Save becomes enabled.
            // Picking enable again turns it back off.
            mSaveBtn.isEnabled = autoSaveEnabled != initialAutoSaveEnabled
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_auto_save_settings_menu, menu)
        val item = menu.findItem(R.id.action_save)
        val view: View? = item.actionView
        // Save is a custom action view, so its taps go through this click listener rather than
        // onOptionsItemSelected.
        mSaveBtn = view!!.findViewById(R.id.btn_menu)!!
        mSaveBtn.text = getText(R.string.SAVE)
        mSaveBtn.setOnClickListener { saveSettings() }
        // Starts disabled because on opening the choice equals the initial value.
        mSaveBtn.isEnabled = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // A menu item with id save runs the same save path as the button.
            R.id.save -> {
                saveSettings()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveSettings() {
        Log.d("NoteAutoSaveSettingsActivity", "updateNoteAutoSaveSettings()")
        // With a page, the setting is persisted and the screen closes only when the call succeeds.
        // Without a page, nothing is persisted here.
        binderPage?.let {
            PageInteractorImpl().setAutoSaveNote(it, autoSaveEnabled, object : ResultCallback<Void> {
                override fun onSuccess(data: Void?) {
                    finish()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "NoteAutoSaveSettingsActivity",
                        "updateNoteAutoSaveSettings() onError, errorCode={}, message={}",
                        errorCode,
                        message
                    )
                    // The dialog's OK button calls saveSettings again with the current choice.
                    // Cancel leaves the screen open.
                    showSaveConfirmDialog()
                }
            })
        } ?: run {
            // No page to update: hand the chosen setting back to the caller
            val intent = Intent()
            // Uses the same key that newAutoSaveIntent writes, so the caller reads the result back
            // under its own input key.
            intent.putExtra("initial_auto_save_settings", autoSaveEnabled)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun showSaveConfirmDialog() {
        val builder = AlertDialogBuilder(this)
        builder
            .setTitle(R.string.Turn_On_Auto_Save)
            .setMessage(R.string.Confirm_Save_Notes_Failed)
            .setPositiveButton(R.string.OK) { _, _ ->
                saveSettings()
            }
            .setNegativeButton(R.string.CANCEL, null)
            .show()
    }

    companion object {
        @JvmStatic
        fun newPageIntent(context: Context?, page: BinderPage?): Intent {
            // A null page gives an intent with no extras, so the screen opens at the default of
            // true.
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            page?.let {
                val vo = BinderPageVO()
                vo.copyFrom(it)
                // The page is copied into a BinderPageVO and wrapped under "BinderPageVO", the key
                // parseBinderPage reads.
                intent.putExtra("BinderPageVO", ParcelUtils.wrap(vo))
            }
            return intent
        }

        @JvmStatic
        fun newAutoSaveIntent(context: Context, isAutoSaveEnabled: Boolean): Intent {
            // Builds the intent for the no-page path, where the result comes back through
            // setResult.
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            intent.putExtra("initial_auto_save_settings", isAutoSaveEnabled)
            return intent
        }
    }

    /**
     * Reads the BinderPage passed in the intent, if any.
     */
    private fun parseBinderPage(intent: Intent): BinderPage? {
        // Returns null when the extra is absent, which sends saveSettings down the result path.
        return ParcelUtils.unwrap<BinderPageVO?>(intent.getParcelableExtra<Parcelable>("BinderPageVO"))
            ?.toBinderPage()
    }
}
