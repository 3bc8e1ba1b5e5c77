package app.resource2;

import org.w3c.dom.Element;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * One tag of a loaded SVG. Changes write through to the document, and getSvgContent gives the
 * whole document again, as it is stored in an element's svg tag.
 */
public class SvgNode {
    private final Element element;

    SvgNode(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("id");
    }

    public String getTextStyle() {
        return element.getAttribute("style");
    }

    public String getText() {
        return element.getTextContent();
    }

    public void setText(String text) {
        element.setTextContent(text);
    }

    public String getSvgHref() {
        return element.hasAttribute("href") ? element.getAttribute("href") : element.getAttribute("xlink:href");
    }

    /** Sets the image link, under the attribute name the tag already uses. */
    public void setSvgHref(String href) {
        if (element.hasAttribute("href")) {
            element.setAttribute("href", href);
        } else {
            element.setAttribute("xlink:href", href);
        }
    }

    public String getSvgContent() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
