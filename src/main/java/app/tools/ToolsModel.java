package app.tools;

import android.content.Context;

import java.util.List;

/**
 * The annotation tools that are switched on.
 */
public interface ToolsModel {
    void init(Context context);

    List<ToolItem> getTools();

    void release();
}
