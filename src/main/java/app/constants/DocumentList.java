package app.constants;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The documents of a transaction's custom data, as Gson reads them from {"data": [{"name": ...}]}.
 */
public class DocumentList {

    private List<Item> data;

    @SuppressWarnings("unchecked")
    public List<Document> getData() {
        return (List<Document>) (List<?>) data;
    }

    /** getData, as the envelope screens name it. */
    public List<Document> getDocumentList() {
        return getData();
    }

    /** The documents as the envelope preview lists them. */
    public List<Item> getItems() {
        return data;
    }

    /** One document: its id and name. */
    public static class Document {

        @SerializedName("document_id")
        private String id;

        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The document as the custom data stores it. */
        public JSONObject getJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("document_id", id);
                json.put("name", name);
            } catch (JSONException e) {
                // both keys are plain strings
            }
            return json;
        }
    }

    /** A document as a list row shows it: its name is its title. */
    public static class Item extends Document {

        public String getTitle() {
            return getName();
        }
    }
}
