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

}
