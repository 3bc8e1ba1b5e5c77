/*
 * Holds one feed item's binder details, filled from JSON by Gson and passed between Android
 * components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and the nested Attribute list and EventInfo go through their own
 * Parcelables. Callers set the binder id, parent id, owner, source, timestamp and sequence after
 * parsing. isSameAs compares two items by binder and parent id, and the static isBoard and isGroup
 * classify an item by the prefix of its image path.
 */
package app.actionitems;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BinderInfo implements Parcelable {
    
  /**
   * Rebuilds instances through the parcel constructor; Android looks up this static field by the
   * name CREATOR.
   */
  public static final Parcelable.Creator<BinderInfo> CREATOR = new Parcelable.Creator<BinderInfo>() {
      @Override
      public BinderInfo createFromParcel(Parcel in) {
          return new BinderInfo(in);
      }

      @Override
      public BinderInfo[] newArray(int size) {
          return new BinderInfo[size];
      }
  };
  
  @SerializedName("name")
  private String name;

  @SerializedName("description")
  private String description;

  @SerializedName("image")
  private String image;

  @SerializedName("id")
  private String id;

  @SerializedName("items")
  private List<Attribute> items;

  /**
   * Read from the JSON key "meta-data", which no Java field name can match because of the hyphen.
   */
  @SerializedName("meta-data")
  private EventInfo metaData;
  
  private String binderId;
  
  private String parentId;
  
  /**
   * Stays 0 until setTimestamp is called or a parcel supplies a value.
   */
  private long timestamp = 0L;
  
  private String ownerId;
  
  private String sourceId;
  
  @SerializedName("subtitle")
  private String subtitle;

  /** The sequence of the feed that the item came in. */
  private long sequence;
  @SerializedName("badge")
  private String badge;

  public BinderInfo() {}

  /**
   * Reads each field in the order writeToParcel wrote it; adding, removing or reordering a field
   * in one method but not the other shifts every later value into the wrong field.
   */
  public BinderInfo(Parcel parcel) {
    name = parcel.readString();
    description = parcel.readString();
    image = parcel.readString();
    id = parcel.readString();
    // The Attribute class loader lets the parcel rebuild the list elements as Attribute objects.
    items = parcel.readArrayList(Attribute.class.getClassLoader());
    metaData = ((EventInfo)parcel.readParcelable(EventInfo.class.getClassLoader()));
    binderId = parcel.readString();
    parentId = parcel.readString();
    timestamp = parcel.readLong();
    ownerId = parcel.readString();
    sourceId = parcel.readString();
    subtitle = parcel.readString();
    sequence = parcel.readLong();
    badge = parcel.readString();
  }

  /**
   * True only for a non-null item whose image path starts with "/board"; a null or empty image
   * gives false. Example: "/board/x" gives true, "board/x" gives false.
   */
  public static boolean isBoard(BinderInfo bi) {
    if (bi == null) {
      return false;
    }
    String imgTab = bi.getImage();
    if (!TextUtils.isEmpty(imgTab)) {
      return imgTab.startsWith("/board");
    }
    return false;
  }

  /**
   * Same test as isBoard but for the "/group" prefix; a null item or an empty image gives false.
   */
  public static boolean isGroup(BinderInfo bi) {
    if (bi == null) {
      return false;
    }
    String imgTab = bi.getImage();
    if (!TextUtils.isEmpty(imgTab)) {
      return imgTab.startsWith("/group");
    }
    return false;
  }

  public String getName() {
    return name;
  }

  public String getSubtitle() {
    return this.subtitle;
  }

  /**
   * Two items match only when the other's binder id and parent id are both non-empty and each
   * equals this item's; other must not be null. Example: both with binder "b1" and parent "p1"
   * give true, but an other with an empty parent id gives false even if this item's parent id is
   * empty too.
   */
  public boolean isSameAs(BinderInfo other) {
    boolean same = true;
    if ((TextUtils.isEmpty(other.getBinderId())) || (TextUtils.isEmpty(other.getParentId())) || (
      (!TextUtils.equals(getBinderId(), other.getBinderId()))
        || (!TextUtils.equals(getParentId(), other.getParentId()))))
      same = false;
    return same;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  public void setBinderId(String binderId) {
    this.binderId = binderId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setSequence(long sequence) {
    this.sequence = sequence;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * Copies every field, including those set only after parsing; items and metaData are assigned by
   * reference, so both objects then share the same list and EventInfo.
   */
  public void copyFrom(BinderInfo other) {
    this.name = other.name;
    this.description = other.description;
    this.image = other.image;
    this.id = other.id;
    this.items = other.items;
    this.metaData = other.metaData;
    this.binderId = other.binderId;
    this.parentId = other.parentId;
    this.timestamp = other.timestamp;
    this.ownerId = other.ownerId;
    this.sourceId = other.sourceId;
    this.subtitle = other.subtitle;
    this.sequence = other.sequence;
    this.badge = other.badge;
  }

  public String getOwnerId() {
    return this.ownerId;
  }

  public String getBinderId() {
    return this.binderId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getSourceId() {
    return this.sourceId;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public String getDescription() {
    return this.description;
  }

  public String getParentId() {
    return this.parentId;
  }

  public String getImage() {
    return this.image;
  }

  /**
   * The order here defines the parcel layout that the parcel constructor reads back.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.name);
    parcel.writeString(this.description);
    parcel.writeString(this.image);
    parcel.writeString(this.id);
    parcel.writeList(this.items);
    parcel.writeParcelable(this.metaData, flags);
    parcel.writeString(this.binderId);
    parcel.writeString(this.parentId);
    parcel.writeLong(this.timestamp);
    parcel.writeString(this.ownerId);
    parcel.writeString(this.sourceId);
    parcel.writeString(this.subtitle);
    parcel.writeLong(this.sequence);
    parcel.writeString(this.badge);
  }

  /** The label the feed shows on the item, such as a count; null or empty shows none. */
  public String getBadge() {
    return this.badge;
  }

  public List<Attribute> getItems() {
    return this.items;
  }

  /**
   * One key and value pair from the item's "items" JSON array, parcelled as two strings.
   */
  public static class Attribute implements Parcelable {
    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
      @Override
      public BinderInfo.Attribute createFromParcel(Parcel parcel) {
        return new BinderInfo.Attribute(parcel);
      }

      @Override
      public BinderInfo.Attribute[] newArray(int size) {
        return new BinderInfo.Attribute[size];
      }
    };
    @SerializedName("key_name")
    private String key;
    @SerializedName("key_value")
    private String value;

    /**
     * Reads the key before the value, the order writeToParcel writes them in.
     */
    protected Attribute(Parcel dest) {
      this.key = dest.readString();
      this.value = dest.readString();
    }

    public String getKey() {
      return this.key;
    }

    public String getValue() {
      return this.value;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.key);
      dest.writeString(this.value);
    }
  }

  /**
   * Event id and start time from the item's meta-data, both kept as strings as received.
   */
  public static class EventInfo implements Parcelable {
    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
      @Override
      public BinderInfo.EventInfo createFromParcel(Parcel parcel) {
        return new BinderInfo.EventInfo(parcel);
      }

      @Override
      public BinderInfo.EventInfo[] newArray(int size) {
        return new BinderInfo.EventInfo[size];
      }
    };
    @SerializedName("event_id")
    private String eventId;
    @SerializedName("starttime")
    private String startTime;

    protected EventInfo(Parcel parcel) {
      this.eventId = parcel.readString();
      this.startTime = parcel.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.eventId);
      parcel.writeString(this.startTime);
    }
  }

}
