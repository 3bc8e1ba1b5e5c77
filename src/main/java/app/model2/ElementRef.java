package app.model2;

/**
 * A reference to an element on a page, with one extra boolean flag.
 */
public class ElementRef {
    private String pageId;
    private String elementId;
    private boolean flag;

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setElementId(String element_id) {
        this.elementId = element_id;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** As a dial-in number: the flag marks the default one. */
    public boolean isDefault() {
        return flag;
    }

    /** As a dial-in number: its location, kept as the element id. */
    public String getLabel() {
        return elementId;
    }

    /** As a dial-in number: the number, kept as the page id. */
    public String getNumber() {
        return pageId;
    }
}
