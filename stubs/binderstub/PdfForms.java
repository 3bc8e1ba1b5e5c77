/*
 * Stand-in for the server's reading of an uploaded PDF's form (its AcroForm), done with the PDF
 * library (pdfbox): the fields of the PDF's first page, as a page's form_fields JSON holds them
 * (what app.contact.PdfFormData reads): {"form": {"pages": [{"fields": [...]}]}}, a field's type
 * (text 1, multiline text 2, choice 3, check box 4, radio button 5), its props (readOnly when it is
 * read-only) and its values, one for each box of the field on the page (top, left, width, height in
 * the page's points from its top left corner, and the field's value).
 */
package binderstub;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.json.JSONArray;
import org.json.JSONObject;

final class PdfForms {

    private PdfForms() {
    }

    /** The form fields on the first page of the PDF at the path, as form_fields JSON; null when it has none or is no PDF. */
    static String firstPageFields(String path) {
        try (PDDocument pdf = Loader.loadPDF(new File(path))) {
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
            if (form == null || pdf.getNumberOfPages() == 0) {
                return null;
            }
            PDPage page = pdf.getPage(0);
            Set<COSDictionary> onPage = new HashSet<>();
            for (PDAnnotation annotation : page.getAnnotations()) {
                onPage.add(annotation.getCOSObject());
            }
            float pageHeight = page.getMediaBox().getHeight();
            JSONArray fields = new JSONArray();
            for (PDField field : form.getFieldTree()) {
                int type = typeOf(field);
                if (type == 0) {
                    continue;
                }
                // a button's "Off" is its unset state
                String value = field instanceof PDButton && "Off".equals(field.getValueAsString()) ? "" : field.getValueAsString();
                JSONArray values = new JSONArray();
                for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
                    if (onPage.contains(widget.getCOSObject())) {
                        PDRectangle box = widget.getRectangle();
                        values.put(new JSONObject().put("top", pageHeight - box.getUpperRightY()).put("left", box.getLowerLeftX())
                                .put("width", box.getWidth()).put("height", box.getHeight()).put("value", value));
                    }
                }
                if (values.length() > 0) {
                    JSONObject props = new JSONObject().put("values", values);
                    if (field.isReadOnly()) {
                        props.put("readOnly", true);
                    }
                    fields.put(new JSONObject().put("type", type).put("props", props));
                }
            }
            return fields.length() == 0 ? null : new JSONObject().put("form", new JSONObject()
                    .put("pages", new JSONArray().put(new JSONObject().put("fields", fields)))).toString();
        } catch (Exception notAForm) {
            return null;
        }
    }

    private static int typeOf(PDField field) {
        if (field instanceof PDTextField) {
            return ((PDTextField) field).isMultiline() ? 2 : 1;
        } else if (field instanceof PDChoice) {
            return 3;
        } else if (field instanceof PDCheckBox) {
            return 4;
        } else if (field instanceof PDRadioButton) {
            return 5;
        }
        return 0;
    }
}
