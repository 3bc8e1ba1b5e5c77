/*
 * Persists per-user sort preferences as one JSON map from user id to UserOrder, kept in a file in
 * the app cache directory. Every public call reads the whole file through loadOrders and changes
 * the map in memory. When something changed, it writes the whole map back through saveOrders.
 * Nothing is cached between calls, so the file is the only state the methods share.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import com.google.gson.reflect.TypeToken;

/**
 * A util class which is used to persist user's sort order setting
 */
public class SortOrderStore {

    private static final String ORDER_FILE_NAME = "sort_order.json";

    /**
     * A missing file, a read or parse error, or JSON that parses to null all yield a new empty
     * map, so callers never receive null. Errors are only printed.
     */
    private static Map<String, UserOrder> loadOrders() {
        File file = new File(AppContext.getAppContext().getCacheDir(), ORDER_FILE_NAME);
        Map<String, UserOrder> orderMap = null;
        if (file.exists()) {
            Gson gson = new GsonBuilder().create();
            try (FileReader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, UserOrder>>() {

                }.getType();
                orderMap = gson.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }
        if (orderMap == null) {
            orderMap = new HashMap<>();
        }
        return orderMap;
    }

    /**
     * FileWriter truncates the file, so the written JSON replaces the previous contents
     * completely. Write errors are printed rather than thrown, so callers cannot tell whether a
     * save succeeded.
     */
    private static void saveOrders(Map<String, UserOrder> orderMap) {
        Gson gson = new GsonBuilder().create();
        File file = new File(AppContext.getAppContext().getCacheDir(), ORDER_FILE_NAME);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            String jsonString = gson.toJson(orderMap);
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(jsonString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty ids throw here, while getUserOrder only logs them. A user seen for the first time gets
     * a new UserOrder before the binder's order is added.
     */
    public static void setUserOrder(String userId, String binderId, UserOrder.SortOrder sortOrder) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        // Load orders
        Map<String, UserOrder> orderMap = loadOrders();

        // Get user order
        UserOrder userOrder = orderMap.get(userId);
        if (userOrder == null) {
            // not exist
            userOrder = new UserOrder();
            orderMap.put(userId, userOrder);
        }

        // add user order
        userOrder.addOrder(binderId, sortOrder);

        // save
        saveOrders(orderMap);
    }

    /**
     * Returns null for an empty id or for a user with no saved entry. The result is freshly
     * parsed, so changing it does not change the file.
     */
    public static UserOrder getUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e("SortOrderPersistentUtils", "getUserOrder: invalid user id!");
            return null;
        }
        Map<String, UserOrder> orderMap = loadOrders();
        return orderMap.get(userId);
    }

    public static void removeUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }
        Map<String, UserOrder> orderMap = loadOrders();
        // The file is rewritten only when an entry existed, so removing an unknown user leaves it
        // untouched.
        boolean removed = orderMap != null && orderMap.remove(userId) != null;
        Log.d("SortOrderPersistentUtils", "removeUserOrder: removed={}", removed);
        if (removed) {
            saveOrders(orderMap);
        }
    }
}
