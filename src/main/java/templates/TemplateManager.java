package templates;

import app.model2.BinderEntity;
import callback.ListCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The user's flow templates and the listeners of their changes. Nothing here loads templates: the
 * list holds what is added through it.
 */
public class TemplateManager {

    private final List<BinderEntity> templates = new ArrayList<>();
    private final Set<ListCallback<BinderEntity>> listeners = new CopyOnWriteArraySet<>();

    public void addListener(ListCallback<BinderEntity> listener) {
        listeners.add(listener);
    }

    public List<BinderEntity> getTemplates() {
        return new ArrayList<>(templates);
    }

    /** Drops the listeners and the templates. */
    public void cleanup() {
        listeners.clear();
        templates.clear();
    }
}
