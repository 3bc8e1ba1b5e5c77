package app.terms;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom terms of the current org, by group: each group maps a default term to the org's
 * replacement. InteractorFactory.TermReplacementTask rebuilds it from the downloaded term files.
 */
public final class TermsStore {

    private static final Map<String, Map<String, String>> TERMS = new LinkedHashMap<>();

    private TermsStore() {
    }

    public static synchronized void clear() {
        TERMS.clear();
    }

    /**
     * Replaces the group's terms with a copy of the given ones.
     */
    public static synchronized void register(String group, Map<String, String> terms) {
        TERMS.put(group, terms == null ? Collections.emptyMap() : new LinkedHashMap<>(terms));
    }
}
