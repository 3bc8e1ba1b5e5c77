/*
 * Process-wide factory that hands out the app's interactors and refreshes customized term sets in
 * the background. Most create methods build a new instance on every call. getContactInteractor and
 * getSettingsInteractor build theirs once and reuse it, and getUserService delegates to another
 * shared instance. TermReplacementTask works out which term files the branding calls for and
 * downloads changed ones into the app's files directory. When any file is newer than the
 * timestamps saved in preferences, it rebuilds TermsStore from those files and saves the new
 * timestamps; its callback is notified after the task ends whether or not anything changed.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.binder2.MepCoreManager;

import app.interactor.AppContext;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardCreator;
import app.interactor.BinderListInteractor;
import app.interactor.BinderTodoListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardFlowService;
import app.interactor.BoardInteractor;
import app.interactor.BoardService;
import app.interactor.CallLogInteractor;
import app.interactor.CallLogInteractorImpl;
import app.interactor.ChannelListInteractor;
import app.interactor.ChannelListInteractorImpl;
import app.interactor.ChatLifecycle;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.LoginInteractor;
import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TodoListInteractor;
import app.interactor.TodoProfileInteractor;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserMeetsInteractor;

import app.session.UserSession;

import app.terms.TermsStore;

import app.media2.PreferenceStore;

import branding.OrgBranding;

import app.model2.BinderPage;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractorFactory {

    /**
     * Built on the first getContactInteractor call and returned unchanged afterwards, so every
     * caller shares the same login interactor and its term-refresh hook.
     */
    private LoginInteractorImpl contactInteractor;
    /**
     * Built on the first getSettingsInteractor call and shared from then on.
     */
    private CallLogInteractorImpl settingsInteractor;

    private InteractorFactory() {
    }

    /**
     * SingletonHolder is initialized on the first getInstance call, and JVM class initialization
     * runs that creation exactly once.
     */
    public static InteractorFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Starts a TermReplacementTask on a background thread. When offline is true, the network is
     * skipped and only files already on disk are compared. The callback may be null; otherwise it
     * gets onSuccess(null) once the task finishes.
     */
    public void loadTerms(boolean offline, ResultCallback<Void> callback) {
        new TermReplacementTask(offline, callback).execute();
    }

    public ChannelListInteractor createSessionInteractor() {
        return new ChannelListInteractorImpl();
    }

    public BoardInteractor createMeetingInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    public BoardFlowApi createRoomInteractor() {
        return new BoardCreator();
    }

    public TodoListInteractor createFileInteractor() {
        return new BinderTodoListInteractor();
    }

    public ContentInteractor createPageInteractor() {
        return new FileImportInteractorImpl();
    }

    /**
     * The hook handed to LoginInteractorImpl receives a completion callback from it and starts an
     * online term refresh with that callback. The login interactor therefore decides when terms
     * are reloaded and learns when the reload ends; a hook error is only logged.
     */
    public LoginInteractor getContactInteractor() {
        if (contactInteractor == null) {
            contactInteractor = new LoginInteractorImpl(new ResultCallback<ResultCallback<Void>>() {
                @Override
                public void onSuccess(ResultCallback<Void> result) {
                    new TermReplacementTask(false, result).execute();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("InteractorFactory", "errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }

        return contactInteractor;
    }

    public BoardFlowService getUserService() {
        return MyProfileInteractorImpl.getInstance();
    }

    public BoardService createSyncInteractor() {
        return new TodoProfileInteractor();
    }

    public ChatLifecycle createBinderInteractor() {
        return new UserBindersInteractorImpl();
    }

    public CallLogInteractor getSettingsInteractor() {
        if (settingsInteractor == null) {
            settingsInteractor = new CallLogInteractorImpl();
        }

        return settingsInteractor;
    }

    public BinderListInteractor createNotificationInteractor() {
        return new UserMeetsInteractor();
    }

    private static class SingletonHolder {
        private static final InteractorFactory instance = new InteractorFactory();
    }

    /**
     * An AsyncTask runs once per instance, so every refresh needs a new TermReplacementTask, as
     * loadTerms and the login hook both do. Work happens in doInBackground, and the callback is
     * invoked from onPostExecute.
     */
    public static class TermReplacementTask extends AsyncTask<Void, Void, Void> {

        private final boolean isOffline;
        private ResultCallback<Void> callback;

        public TermReplacementTask(boolean isOffline, ResultCallback<Void> callback) {
            this.callback = callback;
            this.isOffline = isOffline;
        }

        /**
         * Merges one JSON term file into terms. The file is expected to be an object whose keys
         * are group names, each mapping to an object of string values. Groups merge across files,
         * and a later file overwrites same-named entries. For example, {"a":{"x":"1"}} then
         * {"a":{"x":"2","y":"3"}} leaves a = {x=2, y=3}. A missing file returns silently. A parse
         * or type error is printed and stops this file midway, keeping groups already merged.
         */
        private void replaceFromFile(File f, Map<String, Map<String, String>> terms) {
            if (!f.exists()) {
                return;
            }

            Log.d("TermReplacementTask", "replaceFromFile: {} - {}B", f.getName(), f.length());

            try {
                JSONObject content;
                try (Reader reader = new FileReader(f)) {
                    // readText from the Kotlin standard library reads the whole file into one
                    // string before parsing, and the try-with-resources closes the reader even
                    // when parsing fails.
                    content = new JSONObject(kotlin.io.TextStreamsKt.readText(reader));
                }

                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Map<String, String> term = terms.get(k);
                    // A group first seen here starts as a LinkedHashMap, so its entries keep the
                    // order in which files supplied them.
                    if (term == null) {
                        term = new LinkedHashMap<>();
                    }

                    JSONObject terms2 = content.getJSONObject(k);
                    Iterator<String> keys2 = terms2.keys();
                    while (keys2.hasNext()) {
                        String k1 = keys2.next();
                        String v1 = terms2.getString(k1);
                        term.put(k1, v1);
                    }

                    terms.put(k, term);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the saved name-to-timestamp pairs from the "last_term_info" preference. The
         * default "[]" yields an empty map, which forces a reload whenever any term file is
         * expected. An item without a name is keyed by "", and one without a timestamp gets 0.
         * Malformed JSON is logged, and whatever pairs were read before the error are returned.
         */
        private Map<String, Long> loadLastTermInfo() {
            Map<String, Long> map = new ArrayMap<>();
            String lastTermInfo = PreferenceStore.get(AppContext.getAppContext(), "last_term_info", "[]");
            try {
                JSONArray array = new JSONArray(lastTermInfo);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    map.put(item.optString("name", ""), item.optLong("last_modified", 0));
                }
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "malformed last term info [" + lastTermInfo + "]", e);
            }
            return map;
        }

        /**
         * Stores the pairs as a JSON array of {name, last_modified} objects, writing 0 for null
         * timestamps. If building the array fails, an empty string is stored. loadLastTermInfo
         * then reads that string as malformed and returns an empty map, so the next run reloads as
         * long as any file is expected.
         */
        private void saveLastTermInfo(Map<String, Long> collects) {
            String lastTermInfo = "";
            try {
                JSONArray array = new JSONArray();
                for (String key : collects.keySet()) {
                    Long collect = collects.get(key);
                    if (collect == null) {
                        collect = 0L;
                    }
                    JSONObject o = new JSONObject();
                    o.put("name", key);
                    o.put("last_modified", collect);
                    array.put(o);
                }
                lastTermInfo = array.toString();
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "compose last term info failed", e);
            }
            PreferenceStore.put(AppContext.getAppContext(), "last_term_info", lastTermInfo);
        }

        /**
         * Steps run in order: initialize branding, decide which files apply, refresh them from the
         * server unless offline, compare their timestamps with the saved ones, and only then
         * rebuild TermsStore. Skipping the comparison would clear and rebuild the store on every
         * run.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", isOffline);
            OrgBranding.getInstance().initInteractor();
            Context ctx = AppContext.getAppContext();
            // Without an application context there is no files directory or preference store, so
            // the task ends with no change; onPostExecute still notifies the callback.
            if (ctx == null) {
                return null;
            }
            String asset_internal_term = OrgBranding.getInstance().getInternalTerm();
            String asset_client_term = OrgBranding.getInstance().getClientTerm();
            String asset_worksapce_term = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getBTermSetWorkspace();
            Log.d("TermReplacementTask", "internal={}, client={}, workspace={}", asset_internal_term, asset_client_term, asset_worksapce_term);

            // build asset list, to be checked and replaced
            Map<String, String> asset_map = new ArrayMap<>(3);

            // A client or internal term counts as default when it is empty or exactly "Client" or
            // "Internal", compared case-sensitively. The workspace check above it ignores case.
            boolean client_default_term = TextUtils.isEmpty(asset_client_term) || asset_client_term.equals("Client");
            boolean internal_default_term = TextUtils.isEmpty(asset_internal_term) || asset_internal_term.equals("Internal");
            String server = UserSession.getInstance().getDomain();

            // term file paths depend on whether a custom workspace term is set
            if (!TextUtils.isEmpty(asset_worksapce_term) && !asset_worksapce_term.equalsIgnoreCase("Workspace")) {
                // Example: workspace "Project" with client "Customer" and internal default gives
                // one file, "project_customer.json", under /client/conversation/. Workspace
                // "Project" with both defaults gives "project.json" under /conversation/. No
                // custom workspace with client "Customer" gives "customer.json" under /client/.
                // When all three are default, asset_map is empty, so no files are fetched and any
                // saved names force a reload that clears TermsStore.
                if (client_default_term && internal_default_term) {
                    String name = asset_worksapce_term.toLowerCase() + ".json";
                    String url = String.format("https://%s/web/assets/terms/android/conversation/%s", server, name);
                    asset_map.put(name, url);
                } else {
                    if (!client_default_term) {
                        String name = asset_worksapce_term.toLowerCase() + "_" + asset_client_term.toLowerCase() + ".json";
                        String url = String.format("https://%s/web/assets/terms/android/client/conversation/%s", server, name);
                        asset_map.put(name, url);
                    }
                    if (!internal_default_term) {
                        String name = asset_worksapce_term.toLowerCase() + "_" + asset_internal_term.toLowerCase() + ".json";
                        String url = String.format("https://%s/web/assets/terms/android/internal/conversation/%s", server, name);
                        asset_map.put(name, url);
                    }
                }
            } else {
                if (!client_default_term) {
                    String name = asset_client_term.toLowerCase() + ".json";
                    String url = String.format("https://%s/web/assets/terms/android/client/%s", server, name);
                    asset_map.put(name, url);
                }
                if (!internal_default_term) {
                    String name = asset_internal_term.toLowerCase() + ".json";
                    String url = String.format("https://%s/web/assets/terms/android/internal/%s", server, name);
                    asset_map.put(name, url);
                }
            }

            // check if any asset changed
            Map<String, Long> cur_map = new ArrayMap<>(asset_map.size());
            File dir = new File(ctx.getFilesDir(), "terms");
            dir.mkdirs();
            for (String name : asset_map.keySet()) {
                File f = new File(dir, name);
                // lastModified returns 0 for a file that does not exist yet, so any positive
                // Last-Modified from the server counts as newer and triggers the first download.
                long lm = f.lastModified();
                // Offline mode records the current disk timestamp, which is 0 for a file never
                // downloaded, and makes no request.
                if (isOffline) {
                    cur_map.put(name, lm);
                    continue;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(asset_map.get(name)).openConnection();
                    // Sends If-Modified-Since with the local timestamp. A response other than 200
                    // fails the status check below and leaves the local file as it was.
                    conn.setIfModifiedSince(lm);
                    // A file is written only on a 200 response whose Last-Modified is newer than
                    // the local copy. The response is written to a temporary file that then replaces
                    // the local file.
                    if (conn.getLastModified() > lm && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        File tmp = new File(dir, name + ".tmp");
                        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp);) {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                        // The renamed file keeps the time of this local write rather than the
                        // server's Last-Modified, and that local time is what the next run sends
                        // as If-Modified-Since and compares against the saved info.
                        tmp.renameTo(f);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // A failure for one file is logged and the loop goes on to the next; the
                    // file's existing timestamp is still recorded below.
                    Log.e("TermReplacementTask", "process " + asset_map.get(name) + " failed", e);
                }
                // Recorded after the download attempt, so a freshly written file shows a newer
                // time than the one saved by the previous run.
                cur_map.put(name, f.lastModified());
            }

            // check if need to replace terms
            Map<String, Long> last_map = loadLastTermInfo();
            // A different number of files than last time forces a reload without comparing
            // timestamps, for example after a term is added in branding. A same-sized set with a
            // new name also reloads below, because its saved time defaults to 0.
            boolean load_terms = last_map.size() != cur_map.size();
            for (String name : cur_map.keySet()) {
                if (load_terms) {
                    break;
                }

                Long last_modified = cur_map.get(name);
                if (last_modified == null) {
                    last_modified = 0L;
                }

                Long last_last_modified = last_map.get(name);
                if (last_last_modified == null) {
                    last_last_modified = 0L;
                }

                // Example: saved {a.json=1000} and current {a.json=2000} gives 1000 < 2000, so the
                // terms reload. A current value of 1000 changes nothing. A file still absent (0)
                // under a new name does not count as newer.
                if (last_last_modified < last_modified) {
                    load_terms = true;
                    break;
                }
            }
            // With nothing newer, TermsStore and the saved info are both left as they are.
            if (!load_terms) {
                Log.d("TermReplacementTask", "doInBackground: end");
                return null;
            }

            // replace terms
            Map<String, Map<String, String>> terms = new LinkedHashMap<>();
            // Files are read in cur_map's iteration order, and that order decides which file wins
            // when two files set the same entry in a group.
            for (String name : cur_map.keySet()) {
                replaceFromFile(new File(dir, name), terms);
            }
            // Clearing first ensures groups from files that no longer apply do not survive the
            // rebuild.
            TermsStore.clear();
            for (String key : terms.keySet()) {
                TermsStore.register(key, terms.get(key));
            }

            // Saved after the rebuild, so the next run compares against exactly the timestamps
            // whose content is now registered.
            saveLastTermInfo(cur_map);
            Log.d("TermReplacementTask", "doInBackground: end");
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, including its early returns, and skips the
         * callback when none was given.
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.d("TermReplacementTask", "onPostExecute: ");
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }
}
