package app.media2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.contact.PdfFormData;
import app.model2.PageElement;

/**
 * Turns a PDF form field into the page elements a signer fills in: one text-area element per value
 * box of the field, placed on the box.
 */
public final class TodoRequest {
    /** The element type of a text area, as SignFlow reads it. */
    private static final int TEXTAREA_ELEMENT = 110;

    /** The PDF form field types. */
    public enum FormFieldType {
        FORM_FIELD_TYPE_SINGLE_TEXT(1),
        FORM_FIELD_TYPE_MULTILINE_TEXT(2),
        FORM_FIELD_TYPE_CHOICE(3),
        FORM_FIELD_TYPE_CHECKBOX(4),
        FORM_FIELD_TYPE_RADIO_BUTTON(5);

        public final int value;

        FormFieldType(int value) {
            this.value = value;
        }
    }

    private TodoRequest() {
    }

    /** The elements of a field, none when it has no props or value boxes. */
    public static List<PageElement> valuesOf(PdfFormData.Field field) {
        List<PageElement> result = new ArrayList<>();
        if (field == null || field.getProps() == null || field.getProps().getValues() == null) {
            return result;
        }
        for (PdfFormData.Value box : field.getProps().getValues()) {
            PageElement element = new PageElement();
            element.setType(TEXTAREA_ELEMENT);
            element.setSvgTag(String.format(Locale.US,
                    "<svg xmlns=\"http://www.w3.org/2000/svg\"><textArea id=\"%s\" x=\"%.2f\" y=\"%.2f\""
                            + " width=\"%.2f\" height=\"%.2f\"></textArea></svg>",
                    UUID.randomUUID().toString(), box.getLeft(), box.getTop(), box.getWidth(), box.getHeight()));
            result.add(element);
        }
        return result;
    }
}
