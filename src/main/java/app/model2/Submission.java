/*
 * Models one signee's submission on a signature document, built on the property getters of Entity.
 * Most state is read from stored properties, while sort index, page number, owner, colours, label
 * and flags are set locally. The acting user and that user's board delegate are built on demand
 * and cached together. Elements are fetched through an ApiClient request whose callback fills the
 * returned list. getStatus combines this submission's own properties with the state of the current
 * SignDocument to produce a numeric status.
 */
package app.model2;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.text.StringUtils;
import app.model2.ApiClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class Submission extends Entity {
    private int sortIndex;
    private boolean anonymous;
    private int pageNumber;
    /**
     * Cached result of countVisibleElements. It stays -1 until a non-empty element list has been
     * counted.
     */
    private int pendingElementCount = -1;
    private boolean flagged;
    private String signatureUrl;
    /**
     * cachedActor and cachedDelegate are rebuilt together by getActor whenever the stored actor id
     * changes.
     */
    private User cachedActor;
    private BoardCollaborator cachedDelegate;
    /**
     * Set only through setOwner and never read from the stored properties.
     */
    private User owner;
    /**
     * How the signee's fields are drawn on the page (fill and border colour, the label they
     * carry) and the sequence the submission had when that was set; kept by the page view and the
     * pager.
     */
    private int fillColor;
    private int borderColor;
    private String label;
    private long baseSequence;

    /**
     * Looks the id up among the users of a Board that carries this submission's objectId. An empty
     * id gives null, so getActor falls back to the plain User.
     */
    private BoardCollaborator createDelegate(String userId) {
        if(StringUtils.isEmpty(userId)) {
            return null;
        }

        Board board = new Board();
        board.setObjectId(objectId);
        return board.findBoardUser(userId);
    }

    public String getMessage() {
        return getStringProperty("msg");
    }


    public User getActor() {
        // When actor is empty, nothing is rebuilt, and whatever was cached earlier is returned
        // (null if nothing was).
        String actor = super.getStringProperty("actor");

        if(!StringUtils.isEmpty(actor)) {
            if(cachedActor == null || !Objects.equals(cachedActor.getId(), actor)) {
                cachedActor = new User(objectId, actor);
                String userId = cachedActor.getUserId();
                // The user id is preferred. A user with an empty user id but group id "g1" is
                // looked up as "g1".
                cachedDelegate = createDelegate(StringUtils.isEmpty(userId) ? cachedActor.getGroupId() : userId);
            }
        }

        // The board delegate, when found, takes the place of the User.
        return cachedDelegate != null ? cachedDelegate : cachedActor;
    }

    public int getElementsCount() {
        return super.getIntProperty("elements_count");
    }

    @NonNull
    public List<SignatureField> fetchElements() {
        List<SignatureField> elements = new ArrayList<>();
        // Every call sends a fresh request with a new random request id. Nothing is reused between
        // calls.
        Request requestData = new Request("RETRIEVE_LIST");
        requestData.setRequestId(UUID.randomUUID().toString());
        requestData.setItemId(binder);
        requestData.setObjectId(objectId);
        requestData.put("property", "elements");
        // The list is returned right after sendRequest, so it holds elements only if the callback
        // has run by then.
        ApiClient.sendRequest(requestData, (response, requestId) -> addElementsFromResponse(elements, response, requestId));
        return elements;
    }

    private void addElementsFromResponse(List<SignatureField> elements, ApiResponse response, String requestId) {
        // Any status other than SUCCESS, or a missing elements list, adds nothing and leaves the
        // list empty.
        if(response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ResponseData> items = response.getData().getList("elements");
            if(items != null) {
                for(ResponseData item : items) {
                    String elementId = item.getString("id");
                    SignatureField element = new SignatureField();
                    // Each element gets only the id from the response and this submission's
                    // objectId.
                    element.setId(elementId);
                    element.setObjectId(objectId);
                    elements.add(element);
                }
            }
        }
    }

    /** The signee's elements that are not signed yet. */
    public List<SignatureField> getPending() {
        List<SignatureField> pending = new ArrayList<>();
        // Fetches again on every call, so the result reflects the latest request and is not
        // cached.
        for (SignatureField element : fetchElements()) {
            if (!element.isSigned()) {
                pending.add(element);
            }
        }
        return pending;
    }

    public String getOrderNumber() {
        return super.getStringProperty("order_number");
    }

    /**
     * Counted once elements have arrived and then cached, with -1 meaning not counted. An element counts if it is visible, or
     * if it is hidden but requires a signature. The count is not refreshed when elements change.
     */
    public int countVisibleElements() {
        if(pendingElementCount < 0) {
            int count = 0;
            List<SignatureField> elements = fetchElements();

            for(SignatureField element : elements) {
                if(element.isVisible()) {
                    count++;
                } else if(element.isSignatureRequired()) {
                    count++;
                }
            }
            // An empty fetch is not cached. The call returns 0, and the next call fetches and
            // counts again.
            if(elements.isEmpty()) {
                return count;
            }
            pendingElementCount = count;
        }

        return pendingElementCount;
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public SignDocument getCurrentSignature() {
        // Each call builds a new SignDocument handle from the stored id and this submission's
        // objectId. It is null when current_signature is empty.
        String signature = getStringProperty("current_signature");
        if(!StringUtils.isEmpty(signature)) {
            SignDocument signDocument = new SignDocument();
            signDocument.setId(signature);
            signDocument.setObjectId(objectId);
            return signDocument;
        }

        return null;
    }

    public int getStatus() {
        SignDocument signDocument = getCurrentSignature();
        // Status 0 when this submission is not among the document's signees with pages; membership
        // is tested through equals.
        if(!signDocument.getSigneesWithPages().contains(this)) {
            return 0;
        }

        if(isSubmitted()) {
            // A submitted signee gives 3 when submitted_elements_count is 0, and 4 otherwise.
            // These checks come before any sign status check.
            return getSubmittedElementsCount() == 0 ? 3 : 4;
        } else if(signDocument.getSignStatus() == 10) {
            return 1;
        } else if(signDocument.getSignStatus() == 40) {
            return 5;
        } else if(!signDocument.isSignByOrder()) {
            // Without signing order, every unsubmitted signee is awaited at once and gets 2.
            return 2;
        } else {
            // With signing order, only the next pending signee gets 2, and the others wait with 1.
            return signDocument.getNextPendingSignee().equals(this) ? 2 : 1;
        }
    }

    public int getSubmittedElementsCount() {
        return super.getIntProperty("submitted_elements_count");
    }

    public User getOwner() {
        return owner;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public boolean isAnonymous() {
        return super.getBooleanProperty("is_anonymous");
    }

    /**
     * Completion is the same as the stored is_submitted flag.
     */
    public boolean isComplete() {
        return isSubmitted();
    }

    /**
     * The local flag set by setAnonymous, separate from the stored is_anonymous that isAnonymous
     * reads.
     */
    public boolean isAnonymousLocal() {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBaseSequence(long baseSequence) {
        this.baseSequence = baseSequence;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Returns the locally set sortIndex.
     */
    public int getIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isSubmitted() {
        return super.getBooleanProperty("is_submitted");
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    /** True while this signee is the one whose signature is awaited (status 2). */
    public boolean isPending() {
        return getStatus() == 2;
    }

    /** Local order number, separate from the stored order_number read by getOrderNumber. */
    private String orderNumber;

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }
}
