package app.contact;

import java.util.List;

/**
 * The form fields of a PDF page, as a page's form-field JSON holds them: the form's pages, each with
 * its fields; a field has a type and props, the props a read-only flag and the field's values, each
 * with its box on the page (top, left, width, height) and its text.
 */
public class PdfFormData {
    private Form form;

    public Form getForm() {
        return form;
    }

    public static class Form {
        private List<Page> pages;

        public List<Page> getPages() {
            return pages;
        }
    }

    public static class Page {
        private List<Field> fields;

        public List<Field> getFields() {
            return fields;
        }
    }

    public static class Field {
        private Integer type;
        private Props props;

        public Integer getType() {
            return type;
        }

        public Props getProps() {
            return props;
        }
    }

    public static class Props {
        private Boolean readOnly;
        private List<Value> values;

        public Boolean getReadOnly() {
            return readOnly;
        }

        public List<Value> getValues() {
            return values;
        }
    }

    public static class Value {
        private float top;
        private float left;
        private float width;
        private float height;
        private String value;

        public float getTop() {
            return top;
        }

        public float getLeft() {
            return left;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public String getValue() {
            return value;
        }
    }
}
