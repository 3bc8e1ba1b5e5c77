package app.util;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public final class UserOrder {

  @SerializedName("orders")
  private Map<String, OrderSet> orders;

  void addOrder(String binderId, SortOrder order) {
    Log.d("UserOrder", "add: binderId={}, order={}", binderId, order);
    // Gson leaves the map null when the JSON has no orders, so it is created here on demand and
    // getBinderOrder treats null as no entry.
    if (orders == null) {
      orders = new HashMap<>();
    }

    if (!TextUtils.isEmpty(binderId)) {
      OrderSet orderSet = orders.get(binderId);
      if (orderSet == null) {
        orderSet = new OrderSet();
        orders.put(binderId, orderSet);
      }
      orderSet.setOrder(order);
    } else {
      // An empty binder id stores nothing and only logs a warning.
      Log.w("UserOrder", "add: empty user id!");
    }
  }

  public OrderSet getBinderOrder(String binderId) {
    if (orders == null) return null;

    return orders.get(binderId);
  }

  public final static class OrderSet {

    @SerializedName("actions")
    private SortOrder actionsOrder;

    @SerializedName("todo")
    private SortOrder todoOrder;

    @SerializedName("file")
    private SortOrder fileOrder;

    public SortOrder getActionsOrder() {
      return actionsOrder;
    }

    public SortOrder getFileOrder() {
      return fileOrder;
    }

    void setOrder(SortOrder order) {
      Log.d("UserOrder", "setOrder: order={}", order);
      // A switch on a null string throws NullPointerException. An unknown key maps to -1 and
      // leaves every slot unchanged.
      String orderBy = order.orderBy;
      int group;
      switch (orderBy) {
        case "actions_alphabet":
          group = 0;
          break;
        case "assignee":
          group = 1;
          break;
        case "actions_due_date":
          group = 2;
          break;
        case "date":
          group = 3;
          break;
        case "name":
          group = 4;
          break;
        case "type":
          group = 5;
          break;
        case "alphabet":
          group = 6;
          break;
        case "due_date":
          group = 7;
          break;
        case "creation_time":
          group = 8;
          break;
        case "importance":
          group = 9;
          break;
        default:
          group = -1;
          break;
      }

      switch (group) {
        case 0:
        case 2:
        case 8:
          this.actionsOrder = order;
          break;
        case 1:
        case 6:
        case 7:
        case 9:
          this.todoOrder = order;
          break;
        case 3:
        case 4:
        case 5:
          this.fileOrder = order;
      }

    }
  }

  public final static class SortOrder {
    @SerializedName("order_by")
    private String orderBy;

    @SerializedName("asc")
    private boolean ascending;

    /**
     * Setters return the same instance for chaining. A new SortOrder is descending until
     * ascendingOrder is called, because the field defaults to false.
     */
    public SortOrder ascendingOrder() {
      this.ascending = true;
      return this;
    }

    public SortOrder setOrderBy(String orderBy) {
      this.orderBy = orderBy;
      return this;
    }

    public SortOrder descendingOrder() {
      this.ascending = false;
      return this;
    }

    public String getOrderBy() {
      return orderBy;
    }

    public boolean isAscending() {
      return ascending;
    }

    @Override
    public String toString() {
      return "Order by " + this.orderBy + " " + (ascending ? "asc" : "desc");
    }
  }
}
