/*
 * Parses SVG text with the platform DOM parser and walks the root's children depth first, wrapping
 * each image tag in SvgImageElement and each text or textArea tag in SVGTextareaElement. Any other
 * element is searched for such tags in turn, but a wrapped tag's own children are not. Every
 * wrapper holds a node of the one parsed document.
 */
package app.resource2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads an SVG tag into its elements: image tags and text or textArea tags, in document order.
 * Other tags are not loaded.
 */
public class ResourceLoader {
    /** SvgElement's displayed state. */
    private static final int DISPLAYED = 0x0001;

    /**
     * Filled once by load; getElements returns this same list.
     */
    private final List<SvgElement> elements = new ArrayList<>();

    /**
     * The root element itself is never wrapped, only its descendants.
     */
    public static ResourceLoader load(String svg) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(svg)));
        ResourceLoader loaded = new ResourceLoader();
        loaded.add(document.getDocumentElement());
        return loaded;
    }

    private void add(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element tag = (Element) child;
            String name = tag.getTagName();
            SvgElement element = null;
            if ("image".equals(name)) {
                element = new SvgImageElement(new SvgNode(tag));
            } else if ("text".equals(name) || "textArea".equalsIgnoreCase(name)) {
                element = new SVGTextareaElement(new SvgNode(tag));
            }
            if (element != null) {
                element.setElementId(tag.getAttribute("id"));
                // DOM's getAttribute yields an empty string for a missing attribute, so only an
                // explicit display="none" leaves the element hidden.
                if (!"none".equals(tag.getAttribute("display"))) {
                    element.setDisplayState(DISPLAYED);
                }
                elements.add(element);
            } else {
                // Descends into groups and other containers, so nested image and text tags are
                // still found.
                add(tag);
            }
        }
    }

    public List<SvgElement> getElements() {
        return elements;
    }
}
