/* Stand-in (feature delivery, not served here): a request to install modules by name. */
package n5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class d_2 {
    private final List<String> modules;

    private d_2(List<String> modules) {
        this.modules = Collections.unmodifiableList(modules);
    }

    public List<String> getModuleNames() {
        return modules;
    }

    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> modules = new ArrayList<>();

        /** Adds a module. */
        public Builder a(String moduleName) {
            modules.add(moduleName);
            return this;
        }

        /** Builds the request. */
        public d_2 b() {
            return new d_2(new ArrayList<>(modules));
        }
    }
}
