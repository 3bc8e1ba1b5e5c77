/*
 * Serializable value object for one element on a page, identified by page id and element id,
 * together with an SVG tag, an int type, a client UUID, a temporary signee and a selection flag.
 */
package app.model2;

import java.io.Serializable;

public class PageElement implements Serializable {
    private String pageId;
    private String elementId;
    private String svgTag;
    private int type;
    /**
     * Serializing a PageElement also serializes tempSignee, so Java serialization throws
     * NotSerializableException unless the Submission it holds is serializable.
     */
    private Submission tempSignee;
    private String clientUuid;

    /**
     * Selection state is kept with the element but is left out of toString.
     */
    private boolean selected;

    public String getClientUuid() {
        return clientUuid;
    }

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSvgTag() {
        return svgTag;
    }

    public Submission getTempSignee() {
        return tempSignee;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }

    public void setTempSignee(Submission tempSignee) {
        this.tempSignee = tempSignee;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Includes tempSignee through its own toString, but not the selected flag.
     */
    @Override
    public String toString() {
        return "PageElement{" +
                "pageId='" + pageId + '\'' +
                ", element_id='" + elementId + '\'' +
                ", svg_tag='" + svgTag + '\'' +
                ", type=" + type +
                ", tempSignee=" + tempSignee +
                ", clientUuid='" + clientUuid + '\'' +
                '}';
    }
}
