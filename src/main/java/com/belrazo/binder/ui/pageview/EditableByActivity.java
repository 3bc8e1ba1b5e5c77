/*
 * Lets the user choose between two editor types, stored as 0 (simple) and 10 (rich), via a radio
 * group, and saves that choice. The starting value comes from a page passed in the launch intent,
 * or otherwise from a plain integer extra. The save button is enabled only while the current
 * choice differs from that starting value. With no page, saving returns the choice to the caller
 * as an activity result. With a page, saving goes through a page interactor and either finishes or
 * offers a retry dialog.
 */
package com.belrazo.binder.ui.pageview;

import app.page.BaseActivity;

import app.res.R;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import app.model2.BinderPage;

import app.interactor.BinderInteractor;
import app.interactor.ResultCallback;
import app.interactor.PageInteractorImpl;

import parcel.ParcelUtils;

import app.dialog.AlertDialogBuilder;

public class EditableByActivity extends BaseActivity {
    private static final String TAG = "EditableByActivity";
    private static final String EXTRA_PAGE = "BinderPageVO";
    private static final String EXTRA_INITIAL_EDITOR_TYPE = "initial_editor_type";

    private Toolbar toolbar;
    private RadioGroup editorGroup;
    private AppCompatRadioButton simpleEditorRadio;
    private AppCompatRadioButton richEditorRadio;

    private BinderPage binderPage;
    /**
     * The value the screen opened with; editorType is compared against it to decide whether saving
     * is allowed.
     */
    private int initialEditorType;
    private int editorType;

    /**
     * Null until onCreateOptionsMenu runs, which is why setSaveEnabled checks it before use.
     */
    private MenuItem saveMenuItem;

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Carries no page, so performSave takes its no-page branch and hands the choice back through
     * setResult under this same extra key.
     */
    public static Intent createIntent(Context context, int editorType) {
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, editorType);
        return intent;
    }

    public static Intent createIntentForPage(Context context, BinderPage page) {
        Intent intent = new Intent(context, EditableByActivity.class);
        // An Application context is not an activity, so the activity must be started in a new
        // task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The page is copied into a value object and wrapped so it can travel as a Parcelable
        // extra; parsePageFromIntent reverses this.
        BinderPageVO pageVo = new BinderPageVO();
        pageVo.copyFrom(page);
        intent.putExtra(EXTRA_PAGE, ParcelUtils.wrap(pageVo));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_editable_by);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener((v) -> {
            onBackClicked(v);
        });
        if (getIntent() != null) {
            binderPage = parsePageFromIntent(getIntent());
            initialEditorType = getIntent().getIntExtra(EXTRA_INITIAL_EDITOR_TYPE, 0);
        }
        // A page's own editor type takes precedence over the integer extra.
        if (binderPage != null) {
            initialEditorType = binderPage.getEditorType();
        }
        editorType = initialEditorType;
        editorGroup = findViewById(R.id.editor_type_group);
        simpleEditorRadio = findViewById(R.id.simple_editor_radio);
        richEditorRadio = findViewById(R.id.rich_editor_radio);
        // Only the values 0 and 10 check a radio button; any other starting value leaves both
        // unchecked.
        simpleEditorRadio.setChecked(initialEditorType == 0);
        richEditorRadio.setChecked(initialEditorType == 10);

        // The listener is attached after the initial checks are set, so setting up the starting
        // state does not call onEditorTypeChanged.
        editorGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onEditorTypeChanged(group, checkedId);
        });
    }

    /**
     * An id matching neither radio leaves editorType unchanged. Example: starting at 0, picking
     * rich sets 10, and 10 != 0 enables save; picking simple again sets 0 and disables it.
     */
    private void onEditorTypeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.simple_editor_radio) {
            editorType = 0;
        } else if (checkedId == R.id.rich_editor_radio) {
            editorType = 10;
        }
        setSaveEnabled(editorType != initialEditorType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editable_by, menu);
        saveMenuItem = menu.findItem(R.id.menu_save);
        // Use a custom button as the save item's action view
        MenuButton saveButton = new MenuButton(this);
        saveButton.setText(getString(R.string.save));
        saveButton.setOnClickListener(this::onSaveClicked);
        saveMenuItem.setActionView(saveButton);
        // The menu always starts with save disabled, because no change has been made yet.
        setSaveEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both this menu path and the action view's click listener lead to performSave.
        if (id == R.id.menu_save) {
            performSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSaveClicked(View v) {
        performSave();
    }

    private void showRetryDialog() {
        new AlertDialogBuilder(this)
                .title(R.string.error_title)
                .message(R.string.error_message)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    onRetryClicked(dialog, which);
                })
                .setNegativeButton(R.string.cancel, null)
                .showDialog();
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        performSave();
    }

    private void performSave() {
        Log.d(TAG, "performSave: ");
        // Without a page nothing is persisted here; the caller receives the choice and this screen
        // closes.
        if (binderPage == null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, editorType);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        // A new interactor is created and attached to the page on every call, including each retry
        // from the dialog.
        BinderInteractor interactor = new PageInteractorImpl();
        interactor.attachPage(binderPage, null);
        interactor.updateEditorType(editorType, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "updateEditorType: success");
                // Closes the screen without setting a result; the change is stored by the
                // interactor instead.
                EditableByActivity.this.finish();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateEditorType: errorCode={}, message={}", errorCode, errorMessage);
                // A retry calls performSave again with whatever editorType is current at that
                // moment.
                showRetryDialog();
            }
        });
    }

    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            View actionView = saveMenuItem.getActionView();
            actionView.setEnabled(enabled);
        }
    }

    private BinderPage parsePageFromIntent(Intent intent) {
        Parcelable parcelable = intent.getParcelableExtra(EXTRA_PAGE);
        // Returns null when the extra is absent or unwraps to nothing; onCreate then treats the
        // screen as having no page.
        BinderPageVO pageVO = (BinderPageVO) ParcelUtils.unwrap(parcelable);
        if (pageVO != null) {
            return pageVO.toBinderPage();
        }
        return null;
    }
}
