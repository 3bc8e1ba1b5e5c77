/*
 * Defines global search in four steps. Callers build a SearchCriteria or AggregatedCriteria with
 * chained setters and pass it to search or searchAggregated. They then get back a SearchResultPage
 * of SearchItems through a ResultCallback. SearchCriteria serialises itself to a JSONObject, while
 * AggregatedCriteria writes its fields straight into a protocol Request. Both conversions are
 * package-private, so only code in this package builds the wire form. Results are filled through
 * package-private setters, and callers read them and turn each SearchItem into a model Entity.
 * DateRange is Parcelable so a range can travel in Android parcels.
 */
package app.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.model2.Entity;
import app.model2.FileItem;
import app.model2.GroupRecordingSettings;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Request;

public interface SearchInteractor {


    /**
     * Mutable builder in which every setter returns this so calls can be chained. Unset fields
     * keep their defaults: pageSize 40, pageNumber 0, and both library flags false.
     */
    public static class SearchCriteria {
        private String category;
        private String dataSource;
        private DateRange dateRange;
        private SearchFilter filter;
        private String id;
        private String keyword;
        private int pageNumber;
        private int pageSize = 40;
        private boolean searchContentLibrary = false;
        private boolean searchWorkflowTemplateLibrary = false;

        /**
         * The id is written as the request's sequence, but only when it is non-empty.
         */
        public SearchCriteria(String id) {
            this.id = id;
        }

        public SearchCriteria category(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria dataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public SearchCriteria dateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        /**
         * Creates the SearchFilter lazily on the first call. A repeated key replaces the earlier
         * value, since SearchFilter stores its entries in a map.
         */
        public SearchCriteria filter(String key, String value) {
            if (this.filter == null) {
                this.filter = new SearchFilter();
            }
            this.filter.addFilter(key, value);
            return this;
        }

        public SearchCriteria keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria pageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public SearchCriteria pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public SearchCriteria searchContentLibrary(boolean searchContentLibrary) {
            this.searchContentLibrary = searchContentLibrary;
            return this;
        }

        public SearchCriteria searchWorkflowTemplateLibrary(boolean searchTemplateLibrary) {
            this.searchWorkflowTemplateLibrary = searchTemplateLibrary;
            return this;
        }

        @Override
        public String toString() {
            return "Criteria{keyword='" + this.keyword + '\'' + ", category='" + this.category + '\'' + ", pageNumber=" + this.pageNumber + ", pageSize=" + this.pageSize + ", filter=" + this.filter + ", dateRange=" + this.dateRange + ", isSearchContentLibrary=" + this.searchContentLibrary + ", isSearchWorkflowTemplateLibrary=" + this.searchWorkflowTemplateLibrary + ", id='" + this.id + '\'' + ", dataSource='" + this.dataSource + '\'' + '}';
        }

        /**
         * Builds the request body in a fixed order. sequence is written only for a non-empty id,
         * and keyword and category are always passed to put. from_time and to_time are written
         * only with a dateRange, pageNumber goes under start_index, and data_source only when set.
         * Filter entries go in last, so a filter key that repeats an earlier key overrides it. For
         * example, pageSize(40) plus filter("page_size","10") sends 10.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(this.id)) {
                    json.put("sequence", this.id);
                }
                json.put("keyword", this.keyword);
                json.put("category", this.category);
                if (this.dateRange != null) {
                    json.put("from_time", this.dateRange.from);
                    json.put("to_time", this.dateRange.to);
                }
                json.put("start_index", this.pageNumber);
                json.put("page_size", this.pageSize);
                json.put("is_search_content_library", this.searchContentLibrary);
                json.put("is_search_workflow_template_library", this.searchWorkflowTemplateLibrary);
                if (this.dataSource != null) {
                    json.put("data_source", this.dataSource);
                }
                if (this.filter != null) {
                    for (Map.Entry<String, String> entry : this.filter.entries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops filling at the failing key. The partly built object is
                // still returned and the error is only logged.
                Log.w("GlobalSearchInteractor", "", e);
            }
            return json;
        }
    }

    /**
     * Builder for category-wide searches. Each instance draws one random sequence at construction
     * and keeps it. Paging with startIndex on the same object therefore reuses the sequence, while
     * a new object gets a new one. Defaults are startIndex 0 and pageSize 20.
     */
    public static class AggregatedCriteria {
        private Boolean createdByMeOrOthers;
        private String assignedTo;
        private int startIndex = 0;
        private int pageSize = 20;
        private final String sequence = UUID.randomUUID().toString();
        private String category;

        /**
         * Private, so instances come only from the three factories. forCategory and of behave the
         * same, and files fixes the category to "file".
         */
        private AggregatedCriteria(String category) {
            this.category = category;
        }

        public static AggregatedCriteria forCategory(String category) {
            return new AggregatedCriteria(category);
        }

        public static AggregatedCriteria files() {
            return new AggregatedCriteria("file");
        }

        public static AggregatedCriteria of(String category) {
            return new AggregatedCriteria(category);
        }

        // Writes the criteria as parameters of the aggregated search request
        void applyTo(Request request) {
            request.put("sequence", this.sequence);
            request.put("start_index", this.startIndex);
            request.put("page_size", this.pageSize);
            request.put("aggregate_filter_category", this.category);
            // The created-by filter has three states: null leaves the key out, createdByMe sends
            // true, and createdByOthers sends false.
            if (this.createdByMeOrOthers != null) {
                request.put("aggregate_filter_created_by_me", this.createdByMeOrOthers);
            }
            // Sent only after assignedToMe or assignedToOthers ran. Calling both keeps the later
            // value, since they share one field.
            if (!TextUtils.isEmpty(this.assignedTo)) {
                request.put("aggregate_filter_assigned_to", this.assignedTo);
            }
        }

        public AggregatedCriteria assignedToMe() {
            this.assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        public AggregatedCriteria createdByMe() {
            this.createdByMeOrOthers = Boolean.TRUE;
            return this;
        }

        public AggregatedCriteria createdByOthers() {
            this.createdByMeOrOthers = Boolean.FALSE;
            return this;
        }

        public AggregatedCriteria pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria startIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        @Override
        public String toString() {
            return "AggregatedCriteria{category='" + this.category + '\'' + ", createdByMeOrOthers=" + this.createdByMeOrOthers + ", assignedTo='" + this.assignedTo + '\'' + ", startIndex=" + this.startIndex + ", pageSize=" + this.pageSize + ", sequence='" + this.sequence + '\'' + '}';
        }
    }

    /**
     * Result container filled by package code through package-private setters. totalCount stays -1
     * until setTotalCount runs, so -1 means no count was set. getItems returns the live internal
     * list, which starts empty, rather than a copy.
     */
    public static class SearchResultPage {
        private List<SearchItem> items = new ArrayList();
        private String sequence;
        private int totalCount = -1;

        void setSequence(String sequence) {
            this.sequence = sequence;
        }

        void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        void addItem(SearchItem item) {
            this.items.add(item);
        }

        public int getTotalCount() {
            return this.totalCount;
        }

        public List<SearchItem> getItems() {
            return this.items;
        }
    }

    /**
     * One search hit, filled through package-private setters. Its type decides which model Entity
     * getEntity builds and whether getInnerBoard returns anything.
     */
    public static class SearchItem {
        private String boardId;
        private long feedSequence;
        private GroupRecordingSettings binderInfo;
        private String entityId;
        private String entityTitle;
        private String type;
        private String userBoardId;

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setEntityTitle(String entryTitle) {
            this.entityTitle = entryTitle;
        }

        void setEntityId(String entryId) {
            this.entityId = entryId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        public String getBoardId() {
            return this.boardId;
        }

        public Entity getEntity() {
            Entity entity = null;
            if ("comment".equals(this.type) || "page_comment".equals(this.type) || "todo_comment".equals(this.type) || "reply_comment".equals(this.type)) {
                entity = new Note();
            } else if ("file".equals(this.type)) {
                entity = new FileItem();
            } else if ("todo".equals(this.type)) {
                entity = new Todo();
            } else if ("session".equals(this.type) || "user_board".equals(this.type)) {
                entity = new UserBinder();
            } else if ("transaction".equals(this.type)) {
                entity = new Transaction();
            } else if ("signature".equals(this.type)) {
                entity = new SignDocument();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }
            if ("session".equals(this.type) || "user_board".equals(this.type)) {
                entity.setObjectId(this.entityId);
                entity.setId(this.userBoardId);
            } else if (entity != null) {
                entity.setObjectId(this.entityId);
                entity.setId(this.entityTitle);
            }
            return entity;
        }

        public long getFeedSequence() {
            return this.feedSequence;
        }

        /**
         * Returns null for type session. Otherwise it builds a GroupRecordingSettings with
         * entityId as object id on the first call and returns that same cached instance
         * afterwards. A later setEntityId is therefore not reflected in it.
         */
        public GroupRecordingSettings getInnerBoard() {
            if ("session".equals(this.type)) {
                return null;
            }
            if (this.binderInfo == null) {
                this.binderInfo = new GroupRecordingSettings();
                this.binderInfo.setObjectId(this.entityId);
            }
            return this.binderInfo;
        }

        public String getType() {
            return this.type;
        }

        public String getUserBoardId() {
            return this.userBoardId;
        }

        @Override
        public String toString() {
            return "Item{boardId='" + this.boardId + '\'' + ", userBoardId='" + this.userBoardId + '\'' + ", innerBoard=" + this.binderInfo + ", feedSequence=" + this.feedSequence + ", type='" + this.type + '\'' + '}';
        }
    }

    /**
     * Package-private map of extra request keys. It is a HashMap, so the order in which toJson
     * writes them is not defined.
     */
    static class SearchFilter {
        private Map<String, String> filters = new HashMap(5);

        public SearchFilter addFilter(String key, String value) {
            this.filters.put(key, value);
            return this;
        }

        Set<Map.Entry<String, String>> entries() {
            return this.filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{filters=" + this.filters + '}';
        }
    }

    /**
     * Parcelable pair of longs. The Parcel constructor must read from and to in the same order
     * writeToParcel writes them, or the two values swap.
     */
    public static class DateRange implements Parcelable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel in) {
                return new DateRange(in);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };
        private long from;
        private long to;

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        public DateRange(Parcel in) {
            this.from = in.readLong();
            this.to = in.readLong();
        }

        public long getFrom() {
            return this.from;
        }

        public long getTo() {
            return this.to;
        }

        @Override
        public String toString() {
            return "DateRange{from=" + this.from + ", to=" + this.to + '}';
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds only two longs and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.from);
            dest.writeLong(this.to);
        }
    }

    void cancel();

    void cancelRequest(String str);

    void search(SearchCriteria searchCriteria, ResultCallback<SearchResultPage> cb);

    /**
     * Returns the same result type as search, so one SearchResultPage handler serves both kinds of
     * search.
     */
    void searchAggregated(AggregatedCriteria criteria, ResultCallback<SearchResultPage> cb);
}
