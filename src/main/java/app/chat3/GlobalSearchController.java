/*
 * Drives the global search screen: it builds the search fragment and keeps a results listener
 * beside the base listeners. It registers itself in the shared ValueCache under a null id and the
 * name "GlobalSearchController" at construction, and undoes that in clearCallbacks.
 */
package app.chat3;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.util.Log;

import app.core.ValueCache;

import app.callback.ValueCallback;

public class GlobalSearchController extends BaseController implements SearchContract {

    private static final String TAG = "f";
    private ValueCallback<String[]> searchResults;

    public GlobalSearchController() {
        ValueCache.getInstance().put(null, "GlobalSearchController", this);
    }

    public void setSearchResults(ValueCallback<String[]> callback) {
        this.searchResults = callback;
    }

    @Override
    public Fragment createGlobalSearchFragment() {
        Log.i(TAG, "createGlobalSearchFragment() called");
        Fragment searchFragment = GlobalSearchFragment.newInstance();
        Log.i(TAG, "createGlobalSearchFragment() returned: " + searchFragment);
        return searchFragment;
    }

    @Override
    public void clearCallbacks() {
        // Clears the base listeners first, then the results listener, then the cache entry under
        // the same key pair as the constructor's put.
        super.clearCallbacks();
        setSearchResults(null);
        ValueCache.getInstance().remove(null, "GlobalSearchController");
    }

    /** The listener told of a meet picked in the results (the binder callback). */
    public app.workflow.Callback<app.model2.UserBinder> getCategoryCallback() {
        return getBinderCallback();
    }
}
