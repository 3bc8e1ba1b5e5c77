/*
 * Supplies annotation tools from a ToolsModel and keeps the attached view's active tools in step
 * with the "annotation_tools" shared preferences. initialize must run first: it stores the
 * Context, creates and initializes the model, and registers this object as a preference listener.
 * attachView registers it again and pushes the model's tools to the view. When the "ids"
 * preference changes, its semicolon-separated integers become active ToolItems, which go to the
 * view if one is attached. detachView drops the view and unregisters the listener, while cleanup
 * releases the model.
 */
package app.pager;

import app.tools.ToolItem;
import app.tools.ToolsModel;
import app.tools.ToolsModelImpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "p";
    private ToolsModel toolsModel;
    private AnnotationToolsView view;
    private Context context;

    @Override
    public List<ToolItem> getAnnotationTools() {
        // Needs initialize first; after cleanup, toolsModel is null.
        return toolsModel.getTools();
    }

    @Override
    public void cleanup() {
        if (toolsModel != null) {
            toolsModel.release();
            // Nulling the model turns a second cleanup into a no-op, because the guard above then
            // skips it.
            toolsModel = null;
        }
    }

    @Override
    public void detachView() {
        view = null;

        // Needs initialize to have set context. The same file name is used as for registering, so
        // this removes that listener.
        SharedPreferences preferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        toolsModel = new ToolsModelImpl();
        toolsModel.init(context);
        SharedPreferences preferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        if ("ids".equals(key)) {
            List<ToolItem> tools = new ArrayList<>();
            // A missing or empty value skips parsing, so the view gets an empty list and its
            // active tools are cleared.
            String value = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                String[] array = value.split(";");
                if (array != null && array.length > 0) {
                    for (String id : array) {
                        // Each id must parse as an int, or NumberFormatException leaves the
                        // listener; for example "3;7" yields tools 3 and 7.
                        tools.add(new ToolItem(Integer.parseInt(id), true));
                    }
                }
            }
            if (view != null) {
                view.setActiveTools(tools);
            }
        }
    }


    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        // Needs initialize first.
        context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        List<ToolItem> tools = toolsModel.getTools();

        this.view.setActiveTools(tools);
    }
}
