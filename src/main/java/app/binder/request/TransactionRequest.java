/*
 * A Resource that holds an AccountEntity with a status and, optionally, an error id and message.
 * It adds a selected flag, a caption and a tint, plus label, icon URL, summary and URL fields that
 * are set through setters.
 */
package app.binder.request;

import resource.Resource;

import app.model2.AccountEntity;

public class TransactionRequest extends Resource<AccountEntity> {
    private boolean selected = false;
    private String caption;
    private String tint;

    public TransactionRequest(ResourceStatus status) {
        super(status);
    }

    /**
     * Only this constructor sets selected, caption and tint; every other constructor leaves
     * selected false and caption and tint null.
     */
    public TransactionRequest(AccountEntity data, ResourceStatus status, boolean selected, String caption, String tint) {
        super(data, status);
        this.selected = selected;
        this.caption = caption;
        this.tint = tint;
    }

    public TransactionRequest(ResourceStatus status, int errorId) {
        super(status, errorId);
    }

    public TransactionRequest(ResourceStatus status, int errorId, String errorMessage) {
        super(status, errorId, errorMessage);
    }

    private String label;
    private String iconUrl ;
    private String summary;
    private String url;

    /**
     * Passes null data, null status, error id 0 and a null message to the four-argument Resource
     * constructor.
     */
    public TransactionRequest() {
        super(null, null, 0, null);
    }



    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }




    public TransactionRequest(AccountEntity data, ResourceStatus status) {
        super(data, status);
    }
}
