/*
 * Lists the active tools from app preferences. init must run first, and after release getTools
 * falls back to every tool again. Each returned item is visible.
 */
package app.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the active tools from the "annotation_tools" preferences: "ids" holds the ';'-separated
 * tool types. While "ids" was never written, all twelve tools are active.
 */
public class ToolsModelImpl implements ToolsModel {
    private static final int TOOL_COUNT = 12;
    private SharedPreferences preferences;

    @Override
    public void init(Context context) {
        preferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
    }

    @Override
    public List<ToolItem> getTools() {
        List<ToolItem> tools = new ArrayList<>();
        // Before init, or after release, the preferences are null, which counts the same as a
        // value never written.
        if (preferences == null || !preferences.contains("ids")) {
            for (int type = 0; type < TOOL_COUNT; type++) {
                tools.add(new ToolItem(type, true));
            }
            return tools;
        }
        // A written but empty value means no active tools and yields an empty list; otherwise the
        // list keeps the stored order.
        String value = preferences.getString("ids", "");
        if (!TextUtils.isEmpty(value)) {
            for (String id : value.split(";")) {
                tools.add(new ToolItem(Integer.parseInt(id), true));
            }
        }
        return tools;
    }

    @Override
    public void release() {
        preferences = null;
    }
}
