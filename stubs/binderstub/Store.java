/*
 * Stand-in for the Binder SDK core: the in-memory store of what requests create and change.
 * Objects (users, orgs, binders, teams, accounts) hold properties by key and items by item id;
 * objects and items hold named lists of item ids ("todos", "files", "boards", "users" ...).
 */
package binderstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** Told of each change, so the client can push it to the subscriptions. */
    interface ChangeListener {
        /** An item was added to, updated in or removed from the list of an object or item. */
        void onListChanged(String objectId, String ownerId, String list, String itemId, String operation);

        /** The properties of an object (itemId "") or item changed, or it was deleted. */
        void onNodeChanged(String objectId, String itemId, boolean deleted);
    }

    /** An object (itemId "") or an item inside one. */
    static final class Node {
        final String objectId;
        final String itemId;
        final Map<String, Object> props = new LinkedHashMap<>();
        final Map<String, List<String>> lists = new LinkedHashMap<>();

        Node(String objectId, String itemId) {
            this.objectId = objectId;
            this.itemId = itemId;
        }
    }

    private final Map<String, Node> nodes = new HashMap<>();
    private ChangeListener listener;
    private long nextId = 1000;
    private long sequence = 0;

    void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    static String norm(String id) {
        return id == null ? "" : id;
    }

    /** An item id that is the object id names the object itself (as Entity.getId gives it). */
    private static String key(String objectId, String itemId) {
        return norm(objectId) + '\u0000' + (norm(itemId).equals(norm(objectId)) ? "" : norm(itemId));
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    Node get(String objectId, String itemId) {
        return nodes.get(key(objectId, itemId));
    }

    boolean exists(String objectId, String itemId) {
        return nodes.containsKey(key(objectId, itemId));
    }

    /** Creates the node with its first properties, stamped with created and updated times. */
    Node create(String objectId, String itemId, Map<String, ?> props) {
        Node node = new Node(norm(objectId), norm(itemId));
        long now = System.currentTimeMillis();
        node.props.put("created_time", now);
        node.props.put("updated_time", now);
        node.props.put("sequence", ++sequence);
        if (props != null) {
            node.props.putAll(props);
        }
        nodes.put(key(objectId, itemId), node);
        return node;
    }

    Object prop(String objectId, String itemId, String name) {
        Node node = get(objectId, itemId);
        return node == null ? null : node.props.get(name);
    }

    /** Sets the properties, reports UPDATE in each list that holds the item; false if absent. */
    boolean update(String objectId, String itemId, Map<String, ?> props) {
        Node node = get(objectId, itemId);
        if (node == null) {
            return false;
        }
        node.props.putAll(props);
        node.props.put("updated_time", System.currentTimeMillis());
        if (!node.itemId.isEmpty()) {
            for (Node owner : ownersOf(node.objectId, node.itemId)) {
                for (Map.Entry<String, List<String>> list : new ArrayList<>(owner.lists.entrySet())) {
                    if (list.getValue().contains(node.itemId)) {
                        fireList(owner.objectId, owner.itemId, list.getKey(), node.itemId, "UPDATE");
                    }
                }
            }
        }
        if (listener != null) {
            listener.onNodeChanged(node.objectId, node.itemId, false);
        }
        return true;
    }

    List<String> list(String objectId, String ownerId, String list) {
        Node owner = get(objectId, ownerId);
        List<String> ids = owner == null ? null : owner.lists.get(list);
        return ids == null ? Collections.<String>emptyList() : new ArrayList<>(ids);
    }

    /** Adds the item id to the list of an object or item (created when absent); reports ADD. */
    void addToList(String objectId, String ownerId, String list, String itemId) {
        Node owner = get(objectId, ownerId);
        if (owner == null) {
            owner = create(objectId, ownerId, null);
        }
        List<String> ids = owner.lists.get(list);
        if (ids == null) {
            ids = new ArrayList<>();
            owner.lists.put(list, ids);
        }
        if (!ids.contains(itemId)) {
            ids.add(itemId);
            fireList(owner.objectId, owner.itemId, list, itemId, "ADD");
        }
    }

    /** Removes the item id from the list; reports DELETE when it was there. */
    boolean removeFromList(String objectId, String ownerId, String list, String itemId) {
        Node owner = get(objectId, ownerId);
        List<String> ids = owner == null ? null : owner.lists.get(list);
        if (ids != null && ids.remove(itemId)) {
            fireList(owner.objectId, owner.itemId, list, itemId, "DELETE");
            return true;
        }
        return false;
    }

    /** Deletes an item, or an object with its items, and takes the item out of every list. */
    boolean delete(String objectId, String itemId) {
        Node node = nodes.remove(key(objectId, itemId));
        if (node == null) {
            return false;
        }
        if (node.itemId.isEmpty()) {
            List<String> inner = new ArrayList<>();
            for (Node n : nodes.values()) {
                if (n.objectId.equals(node.objectId)) {
                    inner.add(n.itemId);
                }
            }
            for (String id : inner) {
                nodes.remove(key(node.objectId, id));
            }
        } else {
            for (Node owner : ownersOf(node.objectId, node.itemId)) {
                for (Map.Entry<String, List<String>> list : new ArrayList<>(owner.lists.entrySet())) {
                    if (list.getValue().remove(node.itemId)) {
                        fireList(owner.objectId, owner.itemId, list.getKey(), node.itemId, "DELETE");
                    }
                }
            }
        }
        if (listener != null) {
            listener.onNodeChanged(node.objectId, node.itemId, true);
        }
        return true;
    }

    /** The nodes of the object whose lists hold the item id. */
    private List<Node> ownersOf(String objectId, String itemId) {
        List<Node> owners = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.objectId.equals(objectId)) {
                for (List<String> ids : n.lists.values()) {
                    if (ids.contains(itemId)) {
                        owners.add(n);
                        break;
                    }
                }
            }
        }
        return owners;
    }

    /** The items of the object whose property equals the value (e.g. user boards by board_id). */
    List<Node> find(String objectId, String name, Object value) {
        return find(objectId, false, name, value);
    }

    /** The items of any object whose property equals the value (e.g. a view token's item by its token). */
    List<Node> findAnywhere(String name, Object value) {
        return find(null, true, name, value);
    }

    private List<Node> find(String objectId, boolean anywhere, String name, Object value) {
        List<Node> found = new ArrayList<>();
        for (Node n : nodes.values()) {
            if ((anywhere || n.objectId.equals(norm(objectId))) && !n.itemId.isEmpty()
                    && value != null && String.valueOf(value).equals(String.valueOf(n.props.get(name)))) {
                found.add(n);
            }
        }
        return found;
    }

    private void fireList(String objectId, String ownerId, String list, String itemId, String op) {
        if (listener != null) {
            listener.onListChanged(objectId, ownerId, list, itemId, op);
        }
    }
}
