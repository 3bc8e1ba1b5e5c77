package app.constants;

import java.util.List;

/**
 * The documents of a transaction's custom data, as Gson reads them from {"data": [{"name": ...}]}.
 */
public class DocumentList {

    private List<Document> data;

    public List<Document> getData() {
        return data;
    }

    /** One document: its name. */
    public static class Document {

        private String name;

        public String getName() {
            return name;
        }
    }
}
